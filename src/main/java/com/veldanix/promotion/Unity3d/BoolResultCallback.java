package com.veldanix.promotion.Unity3d;

/**
 * Callback to Unity with a yes/no result, such as the consent choice.
 */
public interface BoolResultCallback
{
    void OnResult(boolean result);
}
