package com.Renrivo.android.sdk.login.tobit.models;

/**
 * A user group (UAC group) of the site that the signed-in user belongs to; active is whether it is switched on
 * (group 1, the admin group, can be switched off). Kept as Gson JSON by the session.
 */
public class UACGroup {
    /**
     * Gson writes the field names, so renaming a field changes the stored JSON keys.
     */
    private int groupID;
    private String groupName;
    private boolean active;

    public UACGroup(int groupID, String groupName, boolean active) {
        this.groupID = groupID;
        this.groupName = groupName;
        this.active = active;
    }

    public int getGroupID() {
        return groupID;
    }

    public String getGroupName() {
        return groupName;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * This is the only mutable field; the group's ID and name never change.
     */
    public void setActive(boolean active) {
        this.active = active;
    }
}
