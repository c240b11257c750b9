package com.veldanix.promotion.Dto;

import java.util.List;

/**
 * Texts of the older consent screen; ExtraTexts holds the "my rights" title and its two texts.
 */
public class PopUpStringsDto {
    public String Header;
    public String Description;
    public String ActionText;
    public List<ExtraTextDto> ExtraTexts;
    /**
     * Nothing here creates the lists, so either may be null.
     */
    public List<ClickableLinkDto> ClickableLinks;
}
