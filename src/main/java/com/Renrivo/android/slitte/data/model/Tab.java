/*
 * Turns a chayns API Tapp into the app's own tapp model. It copies the Tapp's fields and converts
 * its child tapps and fallback tapp into Tabs recursively. It also carries view state the API does
 * not supply, such as the selection and load flags. Helper checks decide admin-only and group
 * visibility from UAC group lists, and hasChanged compares the fields that affect what is loaded.
 * Equality and hashing use only the tapp id, while sorting uses the sort id. Gson writes every
 * field by name for parcels, so renaming a field changes that form.
 */
package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.Renrivo.android.chayns.api.models.LayoutOptions;
import com.Renrivo.android.chayns.api.models.Suffix;
import com.Renrivo.android.chayns.api.models.Tapp;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Objects;

/**
 * A tapp as the app shows it (menu entry, web view page), made from the chayns API's {@link Tapp}.
 * It is parcelled as its Gson form, the same form in which sub-tapps are stored.
 */
public class Tab implements Parcelable, Comparable<Tab> {

    /** the UAC group of the site's administrators */
    private static final int ADMIN_UAC_GROUP = 1;

    /**
     * The sole basis of equals and hashCode.
     */
    private int m_tappID;
    private int m_type;
    private String m_name;
    private String m_text;
    private String m_headline;
    private String m_hintText;
    private String m_url;
    private String m_icon;
    private String m_iconUrl;
    private String m_iconBase64;
    private String m_suffixContentUrl;
    private String m_browser;
    private int m_sectionType;
    private int m_sortId;
    private boolean m_hideFromMenu;
    private boolean m_showOnlyAdminMode;
    private boolean m_requiresLogin;
    /**
     * Defaults to true for tabs made with the no-argument constructor or read by Gson when the key
     * is absent. The Tapp constructor replaces it with the API's value.
     */
    private boolean m_sendAuthenticationHeader = true;
    private boolean m_loadPostURL;
    private boolean m_resourceCaching = true;
    private ArrayList<Integer> m_uacIDs;
    private ArrayList<Tab> m_childs;
    private Tab m_fallbackTapp;
    /**
     * Starts as an empty LayoutOptions. The Tapp constructor replaces it only when the API
     * supplies options, so tabs from that constructor never have null here.
     */
    private LayoutOptions m_layoutOptions = new LayoutOptions();
    private Suffix m_suffix;
    private SubTapp m_subTapp;
    /**
     * The flags from here down are set only through their setters and never from the API. They are
     * still written into the Gson form and copied by the copy constructor.
     */
    private boolean m_selected;
    private boolean m_urlLoaded;
    private boolean m_loadOnFirstShow;
    private boolean m_injectHeader;
    private boolean m_hideBackgroundIcon;
    private boolean m_hideTitleImage;

    public Tab() {
    }

    /**
     * m_browser and m_subTapp are not set here and stay null, and the view-state flags stay false.
     */
    public Tab(Tapp tapp) {
        m_tappID = tapp.getId();
        m_type = tapp.getType();
        m_name = tapp.getInternalName();
        m_text = tapp.getShowName();
        m_headline = tapp.getTitle();
        m_hintText = tapp.getSubTitle();
        m_url = tapp.getUrl();
        m_icon = tapp.getIcon();
        m_iconUrl = tapp.getIconUrl();
        m_iconBase64 = tapp.getIconBase64();
        m_suffixContentUrl = tapp.getSuffixContentUrl();
        m_sectionType = tapp.getSectionType();
        m_sortId = tapp.getSortId();
        m_hideFromMenu = tapp.isHideFromMenu();
        m_showOnlyAdminMode = tapp.isShowOnlyInAdminMode();
        m_requiresLogin = tapp.isRequiresLogin();
        m_sendAuthenticationHeader = tapp.isSendAuthenticationHeader();
        m_loadPostURL = tapp.isPostTobitAccessToken();
        m_resourceCaching = tapp.isResourceCaching();
        m_uacIDs = tapp.getUacGroupIds();
        // The child list stays null rather than empty when the API sends none.
        // isTabGroupNotVisible treats that as having no children and returns true.
        if (tapp.getTapps() != null) {
            m_childs = new ArrayList<>();
            for (Tapp child : tapp.getTapps()) {
                m_childs.add(new Tab(child));
            }
        }
        if (tapp.getFallbackTapp() != null) {
            m_fallbackTapp = new Tab(tapp.getFallbackTapp());
        }
        if (tapp.getLayoutOptions() != null) {
            m_layoutOptions = tapp.getLayoutOptions();
        }
        m_suffix = tapp.getSuffix();
    }

    /**
     * Makes a shallow copy. The children get a new list, but it holds the same Tab objects, and
     * the UAC list, fallback tapp, layout options, suffix and sub-tapp are shared. For example,
     * adding a child to the copy leaves the original's list unchanged, but selecting a shared
     * child changes it in both.
     */
    public Tab(Tab tab) {
        m_tappID = tab.m_tappID;
        m_type = tab.m_type;
        m_name = tab.m_name;
        m_text = tab.m_text;
        m_headline = tab.m_headline;
        m_hintText = tab.m_hintText;
        m_url = tab.m_url;
        m_icon = tab.m_icon;
        m_iconUrl = tab.m_iconUrl;
        m_iconBase64 = tab.m_iconBase64;
        m_suffixContentUrl = tab.m_suffixContentUrl;
        m_browser = tab.m_browser;
        m_sectionType = tab.m_sectionType;
        m_sortId = tab.m_sortId;
        m_hideFromMenu = tab.m_hideFromMenu;
        m_showOnlyAdminMode = tab.m_showOnlyAdminMode;
        m_requiresLogin = tab.m_requiresLogin;
        m_sendAuthenticationHeader = tab.m_sendAuthenticationHeader;
        m_loadPostURL = tab.m_loadPostURL;
        m_resourceCaching = tab.m_resourceCaching;
        m_uacIDs = tab.m_uacIDs;
        m_childs = tab.m_childs == null ? null : new ArrayList<>(tab.m_childs);
        m_fallbackTapp = tab.m_fallbackTapp;
        m_layoutOptions = tab.m_layoutOptions;
        m_suffix = tab.m_suffix;
        m_subTapp = tab.m_subTapp;
        m_selected = tab.m_selected;
        m_urlLoaded = tab.m_urlLoaded;
        m_loadOnFirstShow = tab.m_loadOnFirstShow;
        m_injectHeader = tab.m_injectHeader;
        m_hideBackgroundIcon = tab.m_hideBackgroundIcon;
        m_hideTitleImage = tab.m_hideTitleImage;
    }

    public int getTappID() {
        return m_tappID;
    }

    public void setTappID(int tappID) {
        m_tappID = tappID;
    }

    /** the type flags of the chayns API ({@link Tapp.TAPP_TYPE}) */
    public int getType() {
        return m_type;
    }

    public void setType(int type) {
        m_type = type;
    }

    /** the internal name */
    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    /** the name shown in the menu */
    public String getText() {
        return m_text;
    }

    public void setText(String text) {
        m_text = text;
    }

    public String getHeadline() {
        return m_headline;
    }

    public void setHeadline(String headline) {
        m_headline = headline;
    }

    public String getHintText() {
        return m_hintText;
    }

    public void setHintText(String hintText) {
        m_hintText = hintText;
    }

    public String getUrl() {
        return m_url;
    }

    public void setUrl(String url) {
        m_url = url;
    }

    public boolean isURLHTTPS() {
        return m_url != null && m_url.toLowerCase().startsWith("https://");
    }

    public String getIcon() {
        return m_icon;
    }

    public void setIcon(String icon) {
        m_icon = icon;
    }

    public String getIconUrl() {
        return m_iconUrl;
    }

    public String getIconBase64() {
        return m_iconBase64;
    }

    public String getSuffixContentUrl() {
        return m_suffixContentUrl;
    }

    public String getBrowser() {
        return m_browser;
    }

    public int getSectionType() {
        return m_sectionType;
    }

    public void setSectionType(int sectionType) {
        m_sectionType = sectionType;
    }

    public int getSortId() {
        return m_sortId;
    }

    public boolean isHideFromMenu() {
        return m_hideFromMenu;
    }

    public boolean isShowOnlyAdminMode() {
        return m_showOnlyAdminMode;
    }

    public boolean requiresLogin() {
        return m_requiresLogin;
    }

    public boolean isSendAuthenticationHeader() {
        return m_sendAuthenticationHeader;
    }

    /** load the URL with a POST that carries the access token */
    public boolean isLoadPostURL() {
        return m_loadPostURL;
    }

    public boolean isResourceCaching() {
        return m_resourceCaching;
    }

    public ArrayList<Integer> getUACIDs() {
        return m_uacIDs;
    }

    /** only the administrators' UAC group may see the tapp */
    public boolean isOnlyInAdminUAC() {
        // An empty or missing list means no restriction, so the result is false. Every entry must
        // equal the admin group: [1, 1] gives true, [1, 5] gives false, and a null entry gives
        // false before it is unboxed.
        if (m_uacIDs == null || m_uacIDs.isEmpty()) {
            return false;
        }
        for (Integer id : m_uacIDs) {
            if (id == null || id != ADMIN_UAC_GROUP) {
                return false;
            }
        }
        return true;
    }

    /** the tapp of the user's chayns ID, which has a place of its own and no menu entry */
    public boolean isChaynsIdTapp() {
        return "ChaynsId".equalsIgnoreCase(m_name);
    }

    /**
     * A group is not visible when none of its children would be shown to a user of the given UAC groups.
     */
    public boolean isTabGroupNotVisible(ArrayList<Integer> uacIDs) {
        // Skips null children, hidden children and the chayns ID tapp. The first remaining child
        // that has no UAC list, or whose list holds any of the given ids, makes the group visible.
        // For example, with children hidden A and B restricted to [3], a user in groups [1, 3]
        // sees B, so the result is false. With null uacIDs, only unrestricted children count, and
        // with no children the result is true.
        if (m_childs != null) {
            for (Tab child : m_childs) {
                if (child == null || child.isHideFromMenu() || child.isChaynsIdTapp()) {
                    continue;
                }
                if (child.m_uacIDs == null || child.m_uacIDs.isEmpty()) {
                    return false;
                }
                if (uacIDs != null) {
                    for (Integer id : uacIDs) {
                        if (child.m_uacIDs.contains(id)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    public ArrayList<Tab> getChilds() {
        return m_childs;
    }

    public void setChilds(ArrayList<Tab> childs) {
        m_childs = childs;
    }

    public Tab getFallbackTapp() {
        return m_fallbackTapp;
    }

    public LayoutOptions getLayoutOptions() {
        return m_layoutOptions;
    }

    public Suffix getSuffix() {
        return m_suffix;
    }

    public void setSuffix(Suffix suffix) {
        m_suffix = suffix;
    }

    /** the sub-tapp that takes this tapp's place */
    public SubTapp getSubTapp() {
        return m_subTapp;
    }

    public void setSubTapp(SubTapp subTapp) {
        m_subTapp = subTapp;
    }

    /**
     * SubTapp overrides this to return true.
     */
    public boolean isSubTapp() {
        return false;
    }

    public boolean isSelected() {
        return m_selected;
    }

    public void setSelected(boolean selected) {
        m_selected = selected;
    }

    public boolean isUrlLoaded() {
        return m_urlLoaded;
    }

    public void setUrlLoaded(boolean urlLoaded) {
        m_urlLoaded = urlLoaded;
    }

    public boolean isLoadOnFirstShow() {
        return m_loadOnFirstShow;
    }

    public void setLoadOnFirstShow(boolean loadOnFirstShow) {
        m_loadOnFirstShow = loadOnFirstShow;
    }

    public boolean isInjectHeader() {
        return m_injectHeader;
    }

    public void setInjectHeader(boolean injectHeader) {
        m_injectHeader = injectHeader;
    }

    public boolean isHideBackgroundIcon() {
        return m_hideBackgroundIcon;
    }

    public void setHideBackgroundIcon(boolean hideBackgroundIcon) {
        m_hideBackgroundIcon = hideBackgroundIcon;
    }

    public boolean isHideTitleImage() {
        return m_hideTitleImage;
    }

    public void setHideTitleImage(boolean hideTitleImage) {
        m_hideTitleImage = hideTitleImage;
    }

    /**
     * Whether the given tab (e.g. the one a fragment was made with) shows other content than this one.
     */
    public boolean hasChanged(Tab tab) {
        // A null tab always counts as changed. Only id, type, URL, internal and menu names, icon
        // and the two authentication flags are compared, so a tab that differs only in headline,
        // children or layout gives false.
        return tab == null || m_tappID != tab.m_tappID || m_type != tab.m_type
                || !Objects.equals(m_url, tab.m_url) || !Objects.equals(m_name, tab.m_name)
                || !Objects.equals(m_text, tab.m_text) || !Objects.equals(m_icon, tab.m_icon)
                || m_sendAuthenticationHeader != tab.m_sendAuthenticationHeader || m_loadPostURL != tab.m_loadPostURL;
    }

    @Override
    public boolean equals(Object o) {
        // Uses instanceof, so a SubTapp and a Tab with the same id are equal.
        return o instanceof Tab && ((Tab) o).m_tappID == m_tappID;
    }

    @Override
    public int hashCode() {
        return m_tappID;
    }

    @Override
    public int compareTo(Tab tab) {
        // Orders by ascending sort id. Integer.compare avoids the overflow that subtracting the
        // two values could cause. Two tabs with the same sort id compare as 0 even when their tapp
        // ids differ.
        return Integer.compare(m_sortId, tab.m_sortId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object tree, including children, fallback tapp and sub-tapp, goes out as one
        // JSON string, serialized using the runtime class of this object.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<Tab> CREATOR = new Creator<Tab>() {
        @Override
        public Tab createFromParcel(Parcel source) {
            // Always rebuilds a new object tree from the JSON. Gson uses the no-argument
            // constructor, so fields absent from the string keep their initializer defaults.
            return new Gson().fromJson(source.readString(), Tab.class);
        }

        @Override
        public Tab[] newArray(int size) {
            return new Tab[size];
        }
    };
}
