package com.veldanix.promotion.Dto;

/**
 * One consent switch of the pop-up: its text and whether it starts on.
 */
public class ToggleDto {
    public String Description;
    public boolean DefaultValue;

    /**
     * Both values are kept as given, with no checks.
     */
    public ToggleDto(String description, boolean defaultValue) {
        this.Description = description;
        this.DefaultValue = defaultValue;
    }
}
