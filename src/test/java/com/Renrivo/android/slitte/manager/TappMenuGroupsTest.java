/*
 * Feeds a fixed tapps response through Gson into the TabManager singleton and checks the menu
 * groups it builds and the lookups it answers. The second test adds a subtapp and then a
 * single-tapp update on top of the same response. The describe helper turns each group into a
 * "TYPE:name,name" string, so one assertion can compare a whole menu.
 */
package com.Renrivo.android.slitte.manager;

import static org.junit.Assert.assertEquals;

import com.Renrivo.android.chayns.api.models.response.TappsResponse;
import com.Renrivo.android.chayns.calls.data.Tapp;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.data.model.SubTapp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.data.model.TabGroup;
import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules by which TabManager turns the tapps into the menu's groups and answers lookups. */
@RunWith(RobolectricTestRunner.class)
public class TappMenuGroupsTest {

    @Rule
    public final AppReset reset = new AppReset();

    /**
     * Five top-level tapps. News and Team are type 1 with sortId 2 and 1, and Team needs UAC group
     * 7 and has Join as its fallback. Shop opens its own section. Admin, type 10, holds Stats and
     * a Keys tapp that needs group 1. More, type 2, holds Chat.
     */
    private static final String TAPPS = "{'timestamp':5,'data':["
            + "{'id':1,'type':1,'showName':'News','sortId':2},"
            + "{'id':2,'type':1,'showName':'Team','sortId':1,'uacGroupIds':[7],'fallbackTapp':{'id':3,'type':1,'showName':'Join'}},"
            + "{'id':4,'type':1,'showName':'Shop','sectionType':1},"
            + "{'id':5,'type':10,'showName':'Admin','tapps':[{'id':6,'type':1,'showName':'Stats'},{'id':7,'type':1,'showName':'Keys','uacGroupIds':[1]}]},"
            + "{'id':8,'type':2,'showName':'More','tapps':[{'id':9,'type':1,'showName':'Chat','internalName':'chat'}]}]}";

    @Test
    public void groupsFollowTypesSectionsAndTheUsersAccessGroups() {
        TabManager tabs = TabManager.getINSTANCE();
        tabs.saveResponse(new Gson().fromJson(TAPPS, TappsResponse.class), true);

        // logged out, in no group: the login entry first, the fallback for Team, a new section for Shop, the admin
        // group without what needs a group
        assertEquals(List.of("DUMMY:Login", "DUMMY:Join,News", "DUMMY:Shop", "ADMIN:Stats", "OTHER:Chat"), describe(tabs.getTabGroups()));
        // The internal name is stored as "chat" but is found with "CHAT", so this lookup ignores
        // case.
        assertEquals("Chat", tabs.getTapp("CHAT").getText());
        // The timestamp is the one the response carries, 5, not a time taken on the device.
        assertEquals(5, tabs.getTimestamp());
    }

    @Test
    public void aTappReplacedByItsFallbackTakesItsSubTappAndASingleTappCanBeReplaced() {
        TabManager tabs = TabManager.getINSTANCE();
        tabs.saveResponse(new Gson().fromJson(TAPPS, TappsResponse.class), true);
        SubTapp sub = new SubTapp(new Gson().fromJson("{'tappID':50,'name':'Offer','url':'https://site.example/offer','replaceParent':true}", Tapp.class));
        // The parent id is 3, which is Join, the fallback, and not Team (2): the subtapp attaches
        // to the tapp actually shown.
        sub.setParentTappID(3);
        SubTappManager.getINSTANCE().addSubTapp(sub);

        // Group 1 is the one described as "Join,News". Team has sortId 1 and News has 2, so Team's
        // fallback Join sorts first and sits at child 0.
        Tab join = tabs.getTabGroups().get(1).getChildren().get(0).getChilds().get(0);
        assertEquals("Join", join.getText());
        assertEquals(50, join.getSubTapp().getTappID());

        // The single response carries only id 4 under a new name. The other tapps stay, and only
        // Shop's group, index 2, changes its text.
        tabs.saveSingleResponse(new Gson().fromJson("{'data':[{'id':4,'type':1,'showName':'Store','sectionType':1}]}", TappsResponse.class));
        assertEquals("DUMMY:Store", describe(tabs.getTabGroups()).get(2));
    }

    /**
     * Reads only the first child of each group and appends that child's tab texts after "TYPE:".
     * The check on the last character leaves out the comma before the first name, so a child
     * without tabs gives just "TYPE:".
     */
    private static List<String> describe(List<TabGroup> groups) {
        List<String> out = new ArrayList<>();
        for (TabGroup group : groups) {
            StringBuilder names = new StringBuilder(group.getType() + ":");
            for (Tab tab : group.getChildren().get(0).getChilds()) {
                names.append(names.charAt(names.length() - 1) == ':' ? "" : ",").append(tab.getText());
            }
            out.add(names.toString());
        }
        return out;
    }
}
