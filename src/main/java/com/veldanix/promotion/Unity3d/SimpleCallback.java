package com.veldanix.promotion.Unity3d;

/**
 * Callback to Unity with no value.
 */
public interface SimpleCallback
{
    void OnCallback();
}
