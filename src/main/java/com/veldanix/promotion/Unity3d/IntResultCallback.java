package com.veldanix.promotion.Unity3d;

/**
 * Callback to Unity with a result code, a PromotionResultEnum value.
 */
public interface IntResultCallback
{
    /**
     * result is a PromotionResultEnum GetValue(), from 0 to 5 for the constants defined.
     */
    void OnResult(int result);
}
