package com.veldanix.promotion.Dto;

import java.util.List;

/**
 * The consent policy of a country, as the settings server sends it and as it is stored.
 */
public class PopUpWindowDto {
    public boolean IsFirstPopUpAvailable;
    public String Title;
    public String Description;
    public String ActionText;
    public List<ClickableLinkDto> ClickableLinks;
    /**
     * Because this field has the type's name, ToggleDto.x inside this class means the field, not
     * the class.
     */
    public List<ToggleDto> ToggleDto;

    public PopUpWindowDto(boolean isFirstPopUpAvailable, String title, String description, String actionText,
                          List<ClickableLinkDto> clickableLinks, List<ToggleDto> toggles) {
        this.IsFirstPopUpAvailable = isFirstPopUpAvailable;
        this.Title = title;
        this.Description = description;
        this.ActionText = actionText;
        this.ClickableLinks = clickableLinks;
        // Both lists are kept as given, not copied.
        this.ToggleDto = toggles;
    }
}
