/*
 * Read-only holder of a site's look: color mode and color, font, layout mode, canvas opacity and
 * blur, background image, color and gradient, and header bar colors. There is no constructor
 * argument or setter, so the fields keep their defaults unless code outside this class writes
 * them, and each getter returns the stored value as is.
 */
package com.Renrivo.android.chayns.api.models;

public class Design {
    private int colorMode;

    private String color;

    private Font font;

    private int layoutMode;

    /**
     * Starts at -1 rather than 0, so getCanvasOpacity returns -1 whenever nothing outside the
     * class has overwritten this field.
     */
    private float canvasOpacity = -1;

    private float canvasBackgroundBlur;

    private Image backgroundImage;

    private String backgroundColor;

    private float backgroundGradient;

    private String headerBarColor;

    private String headerBarFrontColor;

    public String getHeaderBarColor() {
        return headerBarColor;
    }

    public String getHeaderBarFrontColor() {
        return headerBarFrontColor;
    }


    public int getColorMode() {
        return colorMode;
    }

    public String getColor() {
        return color;
    }

    public Font getFont() {
        return font;
    }

    public int getLayoutMode() {
        return layoutMode;
    }

    public Image getBackgroundImage() {
        return backgroundImage;
    }

    public float getCanvasBackgroundBlur() {
        return canvasBackgroundBlur;
    }

    public float getCanvasOpacity() {
        return canvasOpacity;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public float getBackgroundGradient() {
        return backgroundGradient;
    }
}
