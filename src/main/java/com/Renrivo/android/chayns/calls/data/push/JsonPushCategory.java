package com.Renrivo.android.chayns.calls.data.push;

import java.util.ArrayList;

/**
 * A push category of the site's settings, passed on with a push event as it is.
 */
public class JsonPushCategory {

    private String name;
    private String textInput;
    /**
     * The elements are Object so the buttons pass on in the shape they came.
     */
    private ArrayList<Object> buttons;
}
