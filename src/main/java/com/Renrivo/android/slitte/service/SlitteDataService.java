/*
 * Runs data requests for the app as an IntentService. Callers build an Intent with
 * DataIntentFactory, and onHandleIntent reads the requested data type from its extras and hands
 * the matching SlitteDataConnector calls to TaskExecutor.executeAsynchronous. The connector is
 * created once in the constructor and serves every request. It is also told to stop when an
 * OnStopDataTransferEvent reaches onStopTransfer through the EventBus. Intents without a data type
 * carry one of three flag extras instead, each selecting a push-related save or fetch.
 */
package com.Renrivo.android.slitte.service;

import android.app.IntentService;
import android.content.Intent;

import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.events.OnStopDataTransferEvent;
import com.Renrivo.android.slitte.events.OnUpdateCompleteEvent;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.squareup.otto.Subscribe;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

public class SlitteDataService extends IntentService{

    public static final String TAG = SlitteDataService.class.getName();

    /**
     * Single connector shared by every request of this instance and by onStopTransfer, so tasks
     * queued from different intents call into the same object.
     */
    private SlitteDataConnector m_sdcDataService;
    /**
     * Extra holding the ordinal of a Globals.eDataTypes value; when present it takes precedence
     * over the flag extras below.
     */
    public static final String SLITTE_DATA_TYPE = "SLITTE_DATA_TYPE";
    /**
     * This and the next two are flag extras: onHandleIntent checks only that they are present,
     * never their value.
     */
    public static final String SLITTE_MYCHAYNS_PUSH = "SLITTE_MYCHAYNS_PUSH";
    public static final String GET_MYCHAYNS_PUSH = "GET_MYCHAYNS_PUSH";
    public static final String SLITTE_SETTING = "SLITTE_SETTING";
    public static final String CHAYNS_SAVE_LOCAL_TAPPS = "CHAYNS_SAVE_LOCAL_TAPPS";
    public static final String EXTRA_TAPP_ID = "EXTRA_TAPP_ID";
    public static final String EXTRA_CHAYNS_AREA_ID = "EXTRA_CHAYNS_AREA_ID";
    public static final String SLITTE_SAVE_DEVICE_NAME = "SLITTE_SAVE_DEVICE_NAME";


    /**
     * The connector is built here, once per service instance, before onCreate runs.
     */
    public SlitteDataService(){
        super("SlitteDataService");
        Log.v(TAG, "SlitteDataConnector");
        m_sdcDataService = new SlitteDataConnector();
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
        super.onCreate();

        // Registering here lets onStopTransfer receive events while the service exists; onDestroy
        // unregisters so the bus stops delivering to this instance.
        EventBus.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();

        EventBus.getInstance().unregister(this);
    }

    /**
     * IntentService calls this on its worker thread, one intent at a time, and stops the service
     * once no intents remain.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Log.v(TAG, "onHandleIntent");

        if(intent == null){
            return;
        }

        // The access token is refreshed before any request is dispatched, including for intents
        // that carry none of the known extras.
        m_sdcDataService.updateAccessToken();

        if(intent.hasExtra(SlitteDataService.SLITTE_DATA_TYPE)) {
            // The int extra is decoded as an enum ordinal through values(), matching
            // DataIntentFactory; a number outside the enum's range throws here, before the try is
            // entered.
            Globals.eDataTypes eCurrentDataType = Globals.eDataTypes.values()[intent.getIntExtra(SlitteDataService.SLITTE_DATA_TYPE, 0)];
            // Exceptions thrown inside a runnable reach this catch only if TaskExecutor runs it on
            // this thread.
            try{
                switch (eCurrentDataType){
                    // Location and device settings are fetched as two separate tasks, and a
                    // push-settings save is queued only while SettingsManager reports none saved.
                    case Settings :
                        TaskExecutor.executeAsynchronous(new Runnable() {
                            @Override
                            public void run() {
                                m_sdcDataService.getLocationSettings();
                            }
                        });
                        TaskExecutor.executeAsynchronous(new Runnable() {
                            @Override
                            public void run() {
                                m_sdcDataService.getDeviceSettings();
                            }
                        });
                        if(!SettingsManager.getINSTANCE().isPushSaved()){
                            TaskExecutor.executeAsynchronous(new Runnable() {
                                @Override
                                public void run() {
                                    m_sdcDataService.savePushSettings();
                                }
                            });
                        }
                        break;

                    case User:
                        // Both calls share one runnable, so the push data is fetched only after
                        // getUser returns.
                        TaskExecutor.executeAsynchronous(new Runnable() {
                            @Override
                            public void run() {
                                m_sdcDataService.getUser();
                                m_sdcDataService.getMyChaynsPush();
                            }
                        });
                        break;

                    case Suffixes:
                        TaskExecutor.executeAsynchronous(new Runnable() {
                            @Override
                            public void run() {
                                m_sdcDataService.getTappSuffixes();
                            }
                        });
                        break;

                    case Tabs:
                        // Integer.MIN_VALUE marks an absent id; the value is a final local so the
                        // anonymous Runnable can capture it.
                        final int tappId = intent.getIntExtra(EXTRA_TAPP_ID, Integer.MIN_VALUE);

                        TaskExecutor.executeAsynchronous(new Runnable() {
                            @Override
                            public void run() {
                                // Any supplied id, including 0 or a negative one, loads that
                                // single tapp. Only the sentinel reloads the suffixes and then the
                                // full tapp list, in that order on one task.
                                if(tappId > Integer.MIN_VALUE){
                                    m_sdcDataService.getTapp(tappId);
                                }
                                else{
                                    m_sdcDataService.getTappSuffixes();
                                    m_sdcDataService.getTapps();
                                }
                            }
                        });

                        Preferences.getPreference(SlitteApp.getAppContext(), "first_start", true);

                        break;

                    case PushRegistration:
                        TaskExecutor.executeAsynchronous(new Runnable() {
                            @Override
                            public void run() {
                                m_sdcDataService.saveDeviceToken();
                            }
                        });
                        break;

                    case LocationSettings:
                        TaskExecutor.executeAsynchronous(new Runnable() {
                            @Override
                            public void run() {
                                m_sdcDataService.getLocationSettings();
                            }
                        });
                        break;

                    case DeviceSettings:
                        TaskExecutor.executeAsynchronous(new Runnable() {
                            @Override
                            public void run() {
                                m_sdcDataService.getDeviceSettings();
                            }
                        });
                        break;

                    case UserSettings:
                        TaskExecutor.executeAsynchronous(new Runnable() {
                            @Override
                            public void run() {
                                m_sdcDataService.getUser();
                            }
                        });
                        break;
                }

            }catch( Exception ex){
                ex.printStackTrace();
                Log.e(TAG, "onHandleIntent", new LogData().add("ex_message", ex.getMessage()));
            }

            // Posted once the tasks for the type have been handed off, with the flag always true,
            // even after a caught exception.
            EventBus.getInstance().post(new OnUpdateCompleteEvent(eCurrentDataType, true));

        } else if(intent.hasExtra(SLITTE_SETTING)) {
            m_sdcDataService.savePushSettings();
        } else if(intent.hasExtra(SLITTE_MYCHAYNS_PUSH)) {
            m_sdcDataService.saveMyChaynsPush();
        } else if(intent.hasExtra(GET_MYCHAYNS_PUSH)) {
            m_sdcDataService.getMyChaynsPush();
        }
    }


    /**
     * Builds the intents that onHandleIntent decodes; each one targets this service through the
     * application context.
     */
    public static class DataIntentFactory{

        public static Intent createDataRequestIntent(Globals.eDataTypes eRequestedData){
            Log.v(TAG, "createDataRequestIntent");
            Intent intentDataService = new Intent(SlitteApp.getAppContext(), SlitteDataService.class);
            intentDataService.putExtra(SlitteDataService.SLITTE_DATA_TYPE,eRequestedData.ordinal());
            return intentDataService;
        }

        /**
         * Intent to request data for a chayns area
         * @param eRequestedData one of {@link com.Renrivo.android.slitte.Globals.eDataTypes}
         * @param areaId chayns area id, passed as {@link #EXTRA_CHAYNS_AREA_ID}
         * @return {@link Intent}
         */
        public static Intent createDataRequestIntent(Globals.eDataTypes eRequestedData, int areaId){
            Intent intentDataService = new Intent(SlitteApp.getAppContext(), SlitteDataService.class);
            intentDataService.putExtra(SlitteDataService.SLITTE_DATA_TYPE,eRequestedData.ordinal());
            intentDataService.putExtra(SlitteDataService.EXTRA_CHAYNS_AREA_ID, areaId);
            return intentDataService;
        }

        /**
         * Produces a Tabs request with EXTRA_TAPP_ID set, which takes the single-tapp branch for
         * any id except Integer.MIN_VALUE; for example, createTappRequest(42) leads to
         * getTapp(42).
         */
        public static Intent createTappRequest(int dirtyTappId){
            Log.v(TAG, "createTappRequest");
            Intent intentDataService = new Intent(SlitteApp.getAppContext(), SlitteDataService.class);
            intentDataService.putExtra(SlitteDataService.SLITTE_DATA_TYPE, Globals.eDataTypes.Tabs.ordinal());
            intentDataService.putExtra(EXTRA_TAPP_ID, dirtyTappId);
            return intentDataService;
        }
    }

    /**
     * Otto delivers this only between register in onCreate and unregister in onDestroy; it asks
     * the shared connector to stop its transfer.
     */
    @Subscribe
    public void onStopTransfer(OnStopDataTransferEvent event){
        Log.v(TAG, "onStopTransfer");
        m_sdcDataService.stopDataTransfer();
    }
}
