/*
 * Names the three consent states and maps each to a stable int code. FromValue is the inverse of
 * GetValue.
 */
package com.veldanix.promotion;

public enum GDPROptInStatus {
    GDPR_ACCEPTED(0),
    GDPR_REFUSED(1),
    GDPR_FIRST_LAUNCH(2);
    
    private final int value;

    private GDPROptInStatus(int value) {
        this.value = value;
    }

    public int GetValue() {
        return this.value;
    }

    /**
     * Only 0, 1 and 2 are accepted; any other code throws a RuntimeException.
     */
    public static GDPROptInStatus FromValue(int i) {
        if (i == 0) {
            return GDPR_ACCEPTED;
        }
        if (i == 1) {
            return GDPR_REFUSED;
        }
        if (i == 2) {
            return GDPR_FIRST_LAUNCH;
        }
        throw new RuntimeException("Wrong value given to FromValue");
    }
}
