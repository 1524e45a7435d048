/*
 * Checks the tab models built from the API's tapps: Tab and SubTapp through a Parcel, TabGroup's
 * children and their order, change detection, admin-only and hidden groups, and which stored sub
 * tapps remain showable. Gson reads the short JSON here, with unquoted names and single-quoted
 * strings, into the two different Tapp types. The parcel helper writes a value, rewinds and reads
 * it back through the given creator. The last test round-trips sub tapps through Gson, as the
 * SubTappManager stores them.
 */
package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.Renrivo.android.chayns.api.models.LayoutOptions;
import com.Renrivo.android.chayns.api.models.Tapp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TabTest {

    private static final Gson GSON = new Gson();

    /**
     * Reads the API's Tapp and wraps it in a Tab.
     */
    private static Tab tab(String tappJson) {
        return new Tab(GSON.fromJson(tappJson, Tapp.class));
    }

    /**
     * Reads the calls package's Tapp, a different class from the one tab uses, and wraps it in a
     * SubTapp.
     */
    private static SubTapp subTapp(String tappJson) {
        return new SubTapp(GSON.fromJson(tappJson, com.Renrivo.android.chayns.calls.data.Tapp.class));
    }

    /**
     * The parcel is recycled in finally, even if writing or reading throws.
     */
    private static <T extends Parcelable> T parcel(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void tabsFromTappsRoundTripThroughAParcel() {
        // A group of two child tapps in JSON order, ids 21 then 20; index 1 is id 20, which
        // carries an access token POST and the EXCLUSIVE view mode.
        Tab group = tab("{id:2,type:2,internalName:'more',showName:'More',title:'All of it',sortId:2,"
                + "tapps:[{id:21,showName:'B',sortId:5,url:'https://site.example/b'},"
                + "{id:20,showName:'A',sortId:1,url:'https://site.example/chat',postTobitAccessToken:true,"
                + "layoutOptions:{viewMode:'EXCLUSIVE'}}],fallbackTapp:{id:3,showName:'Public'}}");
        SubTapp order = subTapp("{tappID:40,name:'Order',url:'https://site.example/order',replaceParent:true,color:'#ff0000'}");
        // The sub tapp's parent is 20, the child it is attached to on the next line.
        order.setParentTappID(20);
        group.getChilds().get(1).setSubTapp(order);

        // Everything asserted below has survived the parcel, including the children, the fallback
        // tapp and the attached sub tapp.
        Tab copy = parcel(group, Tab.CREATOR);
        assertEquals(2, copy.getTappID());
        assertEquals("more", copy.getName());
        assertEquals("More", copy.getText());
        assertEquals("All of it", copy.getHeadline());
        assertEquals(3, copy.getFallbackTapp().getTappID());
        assertEquals(LayoutOptions.ViewModes.EXCLUSIVE, copy.getChilds().get(1).getLayoutOptions().getViewMode());
        assertTrue(copy.getChilds().get(1).isLoadPostURL() && copy.getChilds().get(1).isURLHTTPS());
        // A copy that came through the parcel counts as unchanged against the original.
        assertFalse(copy.hasChanged(group));

        TabGroup tabGroup = new TabGroup(TabGroup.TYPE.OTHER, copy);
        List<Tab> tapps = tabGroup.getChildren().get(0).getChilds();
        // Afterwards 20 comes before 21; sortIds 1 and 5 and the ids give the same order.
        Collections.sort(tapps);
        assertEquals(Arrays.asList(20, 21), Arrays.asList(tapps.get(0).getTappID(), tapps.get(1).getTappID()));

        SubTapp orderCopy = tapps.get(0).getSubTapp();
        assertEquals(40, orderCopy.getTappID());
        // The sub tapp kept its parent link through the parcel, so it reports itself as belonging
        // to 20.
        assertTrue(orderCopy.isSubTapp() && orderCopy.isReplaceParent() && orderCopy.isMySubTapp(20));
        assertEquals("#ff0000", orderCopy.getColor());
        SubTapp parcelled = parcel(order, SubTapp.CREATOR);
        // The parent id comes back as a list holding the single id 20.
        assertEquals(Collections.singletonList(20), parcelled.getParentTappID());
        assertEquals("Order", parcelled.getText());
    }

    @Test
    public void tabsWithoutLayoutOptionsAreNormalAndChangesAreSeen() {
        Tab plain = new Tab();
        // A Tab made without a tapp still has layout options, and their view mode is not
        // EXCLUSIVE.
        assertTrue(plain.getLayoutOptions().getViewMode() != LayoutOptions.ViewModes.EXCLUSIVE);
        Tab news = tab("{id:1,showName:'News',url:'https://site.example/news'}");
        Tab moved = tab("{id:1,showName:'News',url:'https://site.example/news2'}");
        // Same id but another URL: the two tabs are equal, yet hasChanged reports the difference.
        assertTrue(news.equals(moved) && news.hasChanged(moved));
        // A tab made with the copy constructor reports no change against its source.
        assertFalse(news.hasChanged(new Tab(news)));
    }

    @Test
    public void adminOnlyTappsAndHiddenGroups() {
        // Only group 1 makes a tapp admin-only; [1, 7] adds another group, and no groups at all is
        // not admin-only either.
        assertTrue(tab("{id:5,uacGroupIds:[1]}").isOnlyInAdminUAC());
        assertFalse(tab("{id:5,uacGroupIds:[1,7]}").isOnlyInAdminUAC());
        assertFalse(tab("{id:5}").isOnlyInAdminUAC());

        Tab group = tab("{id:2,tapps:[{id:6,uacGroupIds:[7]},{id:8,hideFromMenu:true}]}");
        // For a user in group 9 the group has no visible tapp: tapp 6 needs group 7 and tapp 8 is
        // hidden from the menu. Group 7 makes tapp 6 visible.
        assertTrue(group.isTabGroupNotVisible(new ArrayList<>(Collections.singletonList(9))));
        assertFalse(group.isTabGroupNotVisible(new ArrayList<>(Collections.singletonList(7))));
        // With null groups, a group holding a tapp without any restriction is still visible.
        assertFalse(tab("{id:2,tapps:[{id:6}]}").isTabGroupNotVisible(null));
    }

    @Test
    public void storedSubTappsStayWhileTheyCanBeShown() {
        SubTapp withParent = subTapp("{tappID:40,url:'https://site.example/order'}");
        withParent.setParentTappID(20);
        SubTapp alone = subTapp("{tappID:41,url:'https://site.example/alone'}");
        alone.setIndependent(true);
        SubTapp orphan = subTapp("{tappID:42,url:'https://site.example/orphan'}");
        SubTapp noUrl = subTapp("{tappID:43}");
        noUrl.setIndependent(true);

        // as the SubTappManager stores them
        ArrayList<SubTapp> stored = GSON.fromJson(GSON.toJson(Arrays.asList(withParent, alone, orphan, noUrl)),
                new TypeToken<ArrayList<SubTapp>>() {
                }.getType());
        // A sub tapp with a parent passes checkTapp(false) and still matches its parent after the
        // Gson round trip.
        assertTrue(stored.get(0).checkTapp(false) && stored.get(0).isMySubTapp(20));
        // The independent sub tapp is checked with true.
        assertTrue(stored.get(1).checkTapp(true));
        // A sub tapp with neither a parent nor the independent flag fails the check.
        assertFalse(stored.get(2).checkTapp(false));
        // Without a URL, the sub tapp fails even though it is independent.
        assertFalse(stored.get(3).checkTapp(false));
    }
}
