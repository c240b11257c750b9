package com.veldanix.promotion.Dto;

/**
 * A titled text of the older consent screen.
 */
public class ExtraTextDto {
    /**
     * No constructor, so both fields start null.
     */
    public String Header;
    public String Text;
}
