package com.veldanix.promotion.Dto;

/**
 * A link shown under the consent texts: Header is the anchor text, Link its address.
 */
public class ClickableLinkDto {
    public String Header;
    public String Link;

    /**
     * Both values are kept as given, with no checks.
     */
    public ClickableLinkDto(String header, String link) {
        this.Header = header;
        this.Link = link;
    }
}
