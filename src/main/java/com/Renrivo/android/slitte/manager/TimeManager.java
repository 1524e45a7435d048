/*
 * Gives the current Unix time in seconds, corrected by an offset to an NTP server that is kept in
 * preferences. The constructor sets the NTPManager host and port once, when the singleton is first
 * created. Each getUTCTime call starts a background NTP query and returns at once with the offset
 * stored earlier, so a newly fetched offset only affects later calls.
 */
package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.NTPLibrary.NTPManager;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.renrivo.utilities.logger.Log;

public class TimeManager {

    private static final String TAG = TimeManager.class.getName();

    private static final String NTP_HOST = "ntp-time.example";
    private static final int NTP_PORT = 123;



    private static TimeManager INSTANCE;


    private TimeManager() {
        NTPManager.getInstance().setHost(NTP_HOST);
        NTPManager.getInstance().setPort(NTP_PORT);

    }

    public static TimeManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TimeManager();
        }
        return INSTANCE;
    }

    public long getUTCTime() {
        Log.v(TAG, "getUTCTime");

        TaskExecutor.executeAsynchronous(new Runnable() {
            @Override
            public void run() {
                // The offset is stored only when getTime reports the SERVER state; any other state
                // keeps the previous value.
                if (NTPManager.getInstance().getTime() == NTPManager.NTPSTATE.SERVER) {
                    Preferences.setPreference(SlitteApp.getAppContext(), "PREF_NTP_SERVERDIFF", NTPManager.getInstance().getModel().getDiff());
                }
            }
        });

        long time = System.currentTimeMillis() / 1000;


        // The default is 0 until a query has succeeded; for example, a system time of 1000 with a
        // stored diff of 3 returns 1003.
        time += Preferences.getPreference(SlitteApp.getAppContext(), "PREF_NTP_SERVERDIFF", 0l);

        return time;
    }
}
