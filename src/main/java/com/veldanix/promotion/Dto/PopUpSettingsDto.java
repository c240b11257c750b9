package com.veldanix.promotion.Dto;

/**
 * Settings of the older consent screen (GdprActivity), handed in by its host.
 */
public class PopUpSettingsDto {
    /**
     * Null until the host sets it.
     */
    public PopUpStringsDto PopUpStrings;
}
