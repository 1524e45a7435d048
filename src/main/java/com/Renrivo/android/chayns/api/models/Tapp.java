/*
 * Read-only description of one tapp entry: its ids and type, display texts and icons, content
 * URLs, RSS and login flags, access groups and layout. A tapp can nest further tapps and name a
 * fallback tapp, so instances form a tree. Fields are filled from outside the class, because only
 * the suffix has a setter. The nested enums name the section kinds and map the type constants to
 * ints.
 */
package com.Renrivo.android.chayns.api.models;

import java.util.ArrayList;

public class Tapp {
    private int id;

    private int type;

    /**
     * Boxed so that it can be null when no sub type was stored, unlike the primitive ints here,
     * which default to 0.
     */
    private Integer subTypeId;

    private String internalName;

    private String url;

    private String icon;

    private String showName;

    private String title;

    private String subTitle;

    private Image tappImage;

    private String suffixContentUrl;

    private int rssDisplayType;

    /**
     * These three flags start as true, so an instance whose fields were never written reports RSS
     * dates shown, the authentication header sent and resource caching on.
     */
    private boolean showRssDate = true;

    private boolean exclusiveView;

    private boolean postTobitAccessToken;

    private boolean sendAuthenticationHeader = true;

    private boolean requiresLogin;

    private boolean resourceCaching = true;

    private ArrayList<Integer> uacGroupIds;

    /**
     * Child tapps of the same class, which makes the structure recursive; this is null until
     * something assigns it, so callers must check before iterating.
     */
    private ArrayList<Tapp> tapps;

    private boolean initiallyOpened;

    private boolean hideFromMenu;

    private String customUrl;

    private int sectionType;

    private int sortId;

    private boolean showOnlyInAdminMode;

    private LayoutOptions layoutOptions;

    private Suffix suffix;

    /**
     * Another Tapp held as an alternative to this one; it may be null and may itself carry
     * children or a fallback.
     */
    private Tapp fallbackTapp;

    private Cover cover;

    private String iconBase64;

    private String iconUrl;

    public String getIconUrl() {
        return iconUrl;
    }

    public String getIconBase64() {
        return iconBase64;
    }

    public Cover getCover() {
        return cover;
    }

    public Tapp getFallbackTapp() {
        return fallbackTapp;
    }

    public Suffix getSuffix() {
        return suffix;
    }

    public int getSectionType() {
        return sectionType;
    }

    public LayoutOptions getLayoutOptions() {
        return layoutOptions;
    }

    /**
     * The only setter in the class, so the suffix can be attached after the object exists, while
     * every other field is fixed once populated.
     */
    public void setSuffix(Suffix suffix) {
        this.suffix = suffix;
    }

    public String getSuffixContentUrl() {
        return suffixContentUrl;
    }

    public Integer getSubTypeId() {
        return subTypeId;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public boolean isShowOnlyInAdminMode() {
        return showOnlyInAdminMode;
    }

    public int getSortId() {
        return sortId;
    }

    public String getInternalName() {
        return internalName;
    }

    public String getUrl() {
        return url;
    }

    public String getIcon() {
        return icon;
    }

    public String getShowName() {
        return showName;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public Image getTappImage() {
        return tappImage;
    }

    public int getRssDisplayType() {
        return rssDisplayType;
    }

    public boolean isShowRssDate() {
        return showRssDate;
    }

    public boolean isExclusiveView() {
        return exclusiveView;
    }

    public boolean isPostTobitAccessToken() {
        return postTobitAccessToken;
    }

    public boolean isSendAuthenticationHeader() {
        return sendAuthenticationHeader;
    }

    /**
     * Returns the field's own list, not a copy, so a caller that adds or removes ids changes this
     * Tapp.
     */
    public ArrayList<Integer> getUacGroupIds() {
        return uacGroupIds;
    }

    public boolean isRequiresLogin() {
        return requiresLogin;
    }

    public boolean isResourceCaching() {
        return resourceCaching;
    }

    public ArrayList<Tapp> getTapps() {
        return tapps;
    }

    public boolean isInitiallyOpened() {
        return initiallyOpened;
    }

    public boolean isHideFromMenu() {
        return hideFromMenu;
    }

    public String getCustomUrl() {
        return customUrl;
    }


    /**
     * Carries no numeric values of its own; GENERAL and ADMIN have only the ordinals 0 and 1.
     */
    public enum SECTION_TYPE {
        GENERAL, ADMIN
    }

    /**
     * Each constant holds a fixed int, such as URL giving 128 from getValue, for comparison with
     * the plain int returned by getType. No lookup from an int back to a constant is provided
     * here.
     */
    public enum TAPP_TYPE {
        UNKNOWN(0),
        TAPP(1),
        GROUP(2),
        ACCORDION(6),
        GROUPBLOCK(10),
        PROMOTION(16),
        URL(128),
        AR(256),
        HIGHLIGHT(2048),
        REPLACEWITHUSERNAME(4096),
        SHOWADMINMODESWITCH(8192);

        private int value;

        TAPP_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
