package com.Renrivo.android.chayns.api.models;

import java.util.List;

/** The buttons or the text input a push of a category offers. */
public class PushCategory {
    private String name;

    private String textInput;

    /**
     * null when the JSON has no buttons, not an empty list.
     */
    private List<PushCategoryButton> buttons;

    public String getName() {
        return name;
    }

    public String getTextInput() {
        return textInput;
    }

    public List<PushCategoryButton> getButtons() {
        return buttons;
    }
}
