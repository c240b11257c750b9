package com.veldanix.promotion.Unity3d;

/**
 * Result codes sent to Unity by ShowPromotion; the int values are the form Unity reads.
 */
public enum PromotionResultEnum {
    /**
     * Unity reads these fixed numbers. Reordering the constants keeps them, but changing a number
     * breaks what Unity reads.
     */
    PROMOTION_LOADED(0),
    PROMOTION_LOADED_WITH_VIDEO(1),
    PROMOTION_FAILED_UNDEFINED_ERROR(2),
    PROMOTION_FAILED_ALREADY_IN_PROGRESS(3),
    __PROMOTION_GDPR_ACCEPTED(4),
    __PROMOTION_GDPR_REFUSED(5);

    private final int value;

    private PromotionResultEnum(int i) {
        this.value = i;
    }

    public int GetValue() {
        return this.value;
    }
}
