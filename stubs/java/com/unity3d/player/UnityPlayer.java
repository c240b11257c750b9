/*
 * Stand-in for Unity's UnityPlayer (Unity, the host program, is not rebuilt here). It holds only
 * the member this library reads: the activity Unity runs in, which the host sets.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
