/*
 * Keeps the user's push sites in memory, read once from a JSON preference when the singleton is
 * first made, and rewrites that whole preference through store() after every change it makes to
 * the list. The data service hands the server's answer in through setMyChaynsPushDatas and reads
 * the list back as getMyChaynsPushContents when it sends. addMyChaynsPushContents and
 * sendMyChaynsPush only start that service with the push extra; the sending itself happens there.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Context;
import android.content.Intent;

import com.Renrivo.android.chayns.api.models.MyChaynsPushContents;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.MyChaynsPushData;
import com.Renrivo.android.slitte.data.model.MyChaynsPushDatas;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The sites whose pushes the user gets in the chayns app (myChayns push): loaded and saved by the data service,
 * kept in the preferences.
 */
public class MyChaynsPushManager {

    private static final String PREF_DATAS = "PREF_MYCHAYNS_PUSH_DATAS";

    private static MyChaynsPushManager INSTANCE;

    private final Gson m_gson = new Gson();
    private MyChaynsPushDatas m_datas;

    private MyChaynsPushManager() {
        // On first run the preference is missing, so the default "{}" gives Gson an empty object
        // to parse rather than null, and later calls on m_datas can use it.
        m_datas = m_gson.fromJson(Preferences.getPreference(SlitteApp.getAppContext(), PREF_DATAS, "{}"), MyChaynsPushDatas.class);
    }

    public static synchronized MyChaynsPushManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new MyChaynsPushManager();
        }
        return INSTANCE;
    }

    public synchronized MyChaynsPushDatas getMyChaynsPushDatas() {
        // Returns the live object, so a change a caller makes to it directly is not written to the
        // preferences until some later store() runs.
        return m_datas;
    }

    /** Takes the sites the server answered (the data service's load). */
    public synchronized void setMyChaynsPushDatas(List<MyChaynsPushData> datas) {
        m_datas.setDatas(datas);
        store();
    }

    /** The sites as the server takes them. */
    public synchronized MyChaynsPushContents[] getMyChaynsPushContents() {
        // The array follows the list's order and length at this moment; the method is
        // synchronized, so changes made through this class cannot alter the list during the copy.
        MyChaynsPushContents[] contents = new MyChaynsPushContents[m_datas.getDatas().size()];
        for (int i = 0; i < contents.length; i++) {
            contents[i] = m_datas.getDatas().get(i).getMyChaynsPushContents();
        }
        return contents;
    }

    public synchronized MyChaynsPushData getMyChaynsPushData(String siteId) {
        for (MyChaynsPushData data : m_datas.getDatas()) {
            // A null siteId matches no site, and calling equals on the argument rather than on the
            // site's id means a stored site without an id cannot throw here.
            if (siteId != null && siteId.equals(data.getSiteId())) {
                return data;
            }
        }
        return null;
    }

    public synchronized MyChaynsPushData getMyChaynsPushData(int locationId) {
        for (MyChaynsPushData data : m_datas.getDatas()) {
            // If two sites share a location id, the first in the list wins.
            if (data.getMyChaynsPushContents().getLocationId() == locationId) {
                return data;
            }
        }
        return null;
    }

    public boolean isMyChaynsPushExist(String siteId) {
        return getMyChaynsPushData(siteId) != null;
    }

    /** Turns the pushes of a site on or off; {@link #sendMyChaynsPush()} saves it. */
    public synchronized void updateMyChaynsPushData(int locationId, boolean enabled) {
        MyChaynsPushData data = getMyChaynsPushData(locationId);
        // An unknown location id changes nothing and stores nothing.
        if (data != null) {
            data.getMyChaynsPushContents().setEnabled(enabled);
            store();
        }
    }

    /** Adds a site and saves the sites on the server. */
    public void addMyChaynsPushContents(MyChaynsPushData data, ICallback callback) {
        // The lock covers only the list change; the service start and the callback run outside it.
        // A site whose id is already listed is not added again, but the send and the callback
        // still happen.
        synchronized (this) {
            if (getMyChaynsPushData(data.getSiteId()) == null) {
                m_datas.getDatas().add(data);
                store();
            }
        }
        sendMyChaynsPush();
        if (callback != null) {
            callback.callback();
        }
    }

    /** Has the data service save the sites on the server. */
    public void sendMyChaynsPush() {
        Context context = SlitteApp.getAppContext();
        try {
            // Any exception from starting the service is printed and dropped, so the sites are not
            // sent until a later call succeeds.
            context.startService(new Intent(context, SlitteDataService.class).putExtra(SlitteDataService.SLITTE_MYCHAYNS_PUSH, true));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void clearChaynsPushDatas() {
        // Only the local list and its preference are cleared; nothing is sent to the server.
        m_datas.setDatas(new ArrayList<>());
        Preferences.removePreference(SlitteApp.getAppContext(), PREF_DATAS);
    }

    private void store() {
        Preferences.setPreference(SlitteApp.getAppContext(), PREF_DATAS, m_gson.toJson(m_datas));
    }
}
