/*
 * Plays an audio stream URL inside a started service. ACTION_PLAY takes the URL from a stored
 * preference or the intent extra and requests music audio focus. It then resolves a playlist on a
 * background task and builds a MediaPlayer back on the main thread. Once the player is prepared,
 * playback starts and a delayed task moves the service to the foreground with a Stop action. On
 * error the next queued playlist URL is tried. ACTION_STOP, loss of audio focus and, with the
 * wifi-only preference, a network change away from wifi release the player and wifi lock. The
 * m_bIsPlaying flag blocks double starts and is published on the EventBus as an
 * OnAudioStreamStatusChangedEvent.
 */
package com.Renrivo.android.slitte.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.events.OnAudioStreamStatusChangedEvent;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Dienst zum Abspielen einer Stream-URL
 */
public class AudioStreamService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, AudioManager.OnAudioFocusChangeListener {

    public static final String TAG = AudioStreamService.class.getName();

    /**
     * Notification-ID
     */
    private static final int NOTIFICATION_ID = 771177;

    /**
     * Action um den Stream zu starten
     */
    public static final String ACTION_PLAY = "com.Renrivo.android.slitte.START_STREAM";

    /**
     * Action um den Stream zu stoppen
     */
    public static final String ACTION_STOP = "com.Renrivo.android.slitte.STOP_STREAM";

    /**
     * Die Intent-Extra-Message-ID um Streamdetails mitzuschicken
     */
    public static final String INTENT_EXTRA_STREAM_URL = "INTENT_EXTRA_STREAM_URL";

    /**
     * Der MediaPlayer um den Stream abzuspielen
     */
    private MediaPlayer m_mediaPlayer = null;

    /**
     * WifiLock um bei dem Audio-Stream ein Stoppen des Wlan-Empfangs zu verhinden
     */
    private WifiManager.WifiLock m_wifiLock = null;

    /**
     * True, wenn der Stream gerade abgespielt wird
     */
    private boolean m_bIsPlaying = false;

    /**
     * Die Stream-URL, welche in der init verwendet wird und zu Beginn immer eine normale URL darstellt
     * Die Stream-URL kann <b>nicht</b> eine Playlist, sondern nur eine ganz normale URL sein
     */
    private String m_strStreamURL = null;

    /**
     * Die Queue, welche alle im Playlistfile gefundenen Stream-URLs enthält
     * Diese Queue wird im parsePlaylist methode gefüllt
     */
    private Queue<String> m_streamURLQueue = null;

    /**
     * Held so that onPrepared and onError can remove a still-pending notification task from the
     * handler before it runs.
     */
    private StatusTask m_statusTask = null;

    /**
     * Bound to the main looper, so StatusTask and its startForeground call run on the UI thread.
     */
    private Handler m_handler = null;

    /**
     * The application context supplies the main looper because the service's own context is not
     * yet attached during construction. A failed EventBus registration is only logged, so the
     * service still gets created.
     */
    public AudioStreamService() {
        Log.v(TAG, "AudioStreamService");
        m_streamURLQueue = new ArrayDeque<>();

        m_handler = new Handler(SlitteApp.getAppContext().getMainLooper());
        try {
            EventBus.getInstance().register(this);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "AudioStreamService", new LogData().add("ex_message", e.getMessage()));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "onBind");
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand", new LogData().add("flag", flags).add("startId", startId));

        // A null intent, or one with no action, does nothing here and goes straight to the base
        // implementation.
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            // The stored preference wins over the intent extra. When it is set, it is also written
            // into the intent; otherwise the extra is used. With neither, strStreamURL stays null
            // and ACTION_PLAY is ignored.
            String strStreamURL = Preferences.getPreference(SlitteApp.getAppContext(),
                    "PREF_PLAYBACK_CONTROL_STREAMURL", null);
            if (strStreamURL != null) {
                intent.putExtra(INTENT_EXTRA_STREAM_URL, strStreamURL);
            }
            else if (intent.hasExtra(INTENT_EXTRA_STREAM_URL)) {
                strStreamURL = intent.getStringExtra(INTENT_EXTRA_STREAM_URL);
            }

            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The flag is set before the async work starts, so a second ACTION_PLAY is rejected
            // both while playing and while the playlist is still being resolved.
            if (intent.getAction().equals(ACTION_PLAY) && strStreamURL != null && !m_bIsPlaying) {
                m_bIsPlaying = true;
                SlitteApp.setIsPlayStream(true);

                // Zuallererst auf Verfügbarkeit des Standard-Audiokanals prüfen
                // wenn ein Anruf besteht o.ä. wird das PlaybackControl gestartet aber keinen Ton spielen!
                am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

                final String streamURL = strStreamURL;
                // Fetching the playlist does network I/O, so it runs off the main thread, and
                // onPostExecute builds the player on the main thread. Any exception from init
                // resets m_bIsPlaying so that a later ACTION_PLAY can try again.
                TaskExecutor.executeAsyncTask(new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... voids) {
                        // Kept in a field so that onAudioFocusChange can rebuild the player with
                        // the same resolved URL after focus returns.
                        m_strStreamURL = parsePlaylist(streamURL);
                        return m_strStreamURL;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        try {
                            AudioStreamService.this.init(m_strStreamURL);
                        } catch (Exception e) {
                            e.printStackTrace();
                            m_bIsPlaying = false;
                            Log.e(TAG, "onStartCommand", new LogData().add("ex_messgae", e.getMessage()));
                        }
                    }
                });
            }
            else if (intent.getAction().equals(ACTION_STOP)) {
                if (m_mediaPlayer != null) {
                    try {
                        // stop throws IllegalStateException in states where it is not allowed, for
                        // example after onError has reset the player. Catching RuntimeException
                        // lets the remaining teardown still run.
                        m_mediaPlayer.stop();
                        m_mediaPlayer.release();
                    } catch (RuntimeException e) {
                        Log.e(TAG, "MediaPlayer error", new LogData().add("ex_message", e.getMessage()));
                    }
                    stopForeground(true);
                    m_bIsPlaying = false;
                    // Publishes the stopped state so that subscribers such as the UI see playback
                    // end.
                    EventBus.getInstance().post(getCurrentStatus());
                }
           
                if (m_streamURLQueue != null) {
                    // Emptying the queue leaves no fallback URL behind for a later start.
                    m_streamURLQueue.clear();
                }
                
                if (m_wifiLock != null) {
                    try {
                        // A reference-counted WifiLock that is not held throws on release, for
                        // example after onError has already released it. The catch absorbs this.
                        m_wifiLock.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "m_wifiLock error 1", new LogData().add("ex_message", e.getMessage()));
                    }
                }
                am.abandonAudioFocus(this);
                // Ends the service. onDestroy then clears the app-wide playing flag and posts the
                // final status.
                stopSelf();
            }
            // Wenn die Verbindung zu einem anderen Netzwerk wechselt, sollte das PlaybackControl geschlossen werden
            // um unnötige Datenvolumenverwendung zu vermeiden
            else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Nur bei WLAN
                if (intent.hasExtra(ConnectivityManager.EXTRA_NETWORK_INFO) && Preferences.getPreference(getApplicationContext(), "PREF_AUDIO_ONLY_ON_WIFI", false)) {

                    // Current Network Type
                    NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    
                    // Playback stops for any non-wifi network and for a wifi network that is not
                    // connected. For example, a switch to mobile data stops it, while a connected
                    // wifi keeps it playing.
                    if (info.getType() != ConnectivityManager.TYPE_WIFI || (info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected() == false)) {

                        if (m_mediaPlayer != null) {
                            try {
                                m_mediaPlayer.stop();
                                m_mediaPlayer.release();
                            } catch (RuntimeException e) {
                                Log.e(TAG, "MediaPlayer error", new LogData().add("ex_message", e.getMessage()));
                            }
                            stopForeground(true);
                            m_bIsPlaying = false;
                            EventBus.getInstance().post(getCurrentStatus());
                        }

                        if (m_wifiLock != null) {
                            try {
                                m_wifiLock.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, "m_wifiLock error 2", new LogData().add("ex_message", e.getMessage()));

                            }
                        }

                        am.abandonAudioFocus(this);
                        stopSelf();

                    }
                }
            }

        }

        // The restart mode comes from the base implementation, which is START_STICKY for current
        // target SDKs.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Initialisiert den MediaPlayer mit einer Stream-URL
     *
     * @param strStreamURL
     *         Die Stream-URL
     * @throws IllegalArgumentException
     * @throws SecurityException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void init(String strStreamURL) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException, NullPointerException {
        Log.v(TAG, "init");
        m_bIsPlaying = true;

        // Each call builds a fresh player and a fresh wifi lock, which replace the references held
        // in the fields.
        m_mediaPlayer = new MediaPlayer();
        m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        m_mediaPlayer.setDataSource(strStreamURL);
        // The listeners are registered before preparation, so the prepared, error and info
        // callbacks cannot be missed.
        m_mediaPlayer.setOnPreparedListener(this);
        m_mediaPlayer.setOnErrorListener(this);
        m_mediaPlayer.setOnInfoListener(this);
        // Holds a partial wake lock during playback so the CPU keeps decoding with the screen off.
        // This needs the WAKE_LOCK permission.
        m_mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL keeps the wifi radio active while streaming, so the connection is not
        // dropped when the device idles.
        m_wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "wifiLock");
        m_wifiLock.acquire();
        // Returns at once. Either onPrepared starts playback later, or onError handles the
        // failure.
        m_mediaPlayer.prepareAsync();
        m_bIsPlaying = true;
        EventBus.getInstance().post(getCurrentStatus());
    }

    /**
     * Builds a new event from the current flag. Callers post it after each start or stop.
     */
    public OnAudioStreamStatusChangedEvent getCurrentStatus() {
        return new OnAudioStreamStatusChangedEvent(m_bIsPlaying);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.v(TAG, "onPrepared");
        // Any pending notification task is removed before a new one is scheduled, so at most one
        // is queued at a time.
        mp.start();

        if (m_statusTask != null) {
            m_handler.removeCallbacks(m_statusTask);
            m_statusTask = null;
        }

        try {
            m_statusTask = new StatusTask();
            // The foreground notification appears 500 ms after playback starts, posted through the
            // main-looper handler.
            m_handler.postDelayed(m_statusTask, 500);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "onPrepared", new LogData().add("ex_message", e.getMessage()));
        }

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.v(TAG, "onError");

        // Stops a notification that has not been shown yet from moving the failed stream into the
        // foreground.
        if (m_statusTask != null)
            m_handler.removeCallbacks(m_statusTask);

        m_bIsPlaying = false;
        stopForeground(true);
        // Returns the failed player to its idle state.
        mp.reset();
        if (m_wifiLock != null && m_wifiLock.isHeld()) {
            m_wifiLock.release();
        }

        // Each error polls the next URL and calls init again, which sets the playing flag back to
        // true. For example, a playlist with three URLs hands the first to init through
        // parsePlaylist and keeps two here. Two errors are then absorbed before the stopped state
        // is posted.
        if (m_streamURLQueue.size() > 0) {
            try {
                AudioStreamService.this.init(m_streamURLQueue.poll());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            EventBus.getInstance().post(getCurrentStatus());
        }

        // return false, damit onCompletion aufgerufen wird
        return false;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
        // Both the local flag and the app-wide flag are cleared here, whichever path called
        // stopSelf.
        m_bIsPlaying = false;
        SlitteApp.setIsPlayStream(false);
        EventBus.getInstance().post(getCurrentStatus());
    }

    /**
     * Parsed das Playlist-File, sofern der Parser m3u oder pls in der streamURL findet
     *
     * @param streamURL
     *         Die Stream-URL, welche unter Umständen auf ein Playlist-File verweist
     * @return Die erste gefundene Stream-URL
     */
    private String parsePlaylist(String streamURL) {
        // Runs on the background task. Any URL containing .m3u or .pls counts as a playlist, so
        // .m3u8 matches too; all other URLs are returned unchanged.
        if (streamURL.contains(".m3u") || streamURL.contains(".pls")) {
            // Clearing first keeps leftover entries from an earlier playlist out of the fallback
            // queue.
            m_streamURLQueue.clear();

            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(streamURL).openConnection();

                InputStream inputStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line = null;
                StringBuffer buffer = new StringBuffer();
                while ((line = reader.readLine()) != null) {
                    // Any line containing http counts as an entry, and the text before it is cut
                    // off. A pls line such as File1= followed by a URL yields just the URL, while
                    // m3u comment lines without http are skipped.
                    if (line.contains("http")) {
                        line = line.substring(line.indexOf("http"), line.length());
                        m_streamURLQueue.offer(line);
                    }
                    buffer.append(line);
                }

                connection.disconnect();
                reader.close();
                inputStream.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The first entry is removed and returned, and the rest stay queued for onError. With
            // no entries, including after an IOException, the method returns null.
            String strURL = null;
            if (m_streamURLQueue.size() > 0) {
                strURL = m_streamURLQueue.poll();
            }
            return strURL;
        }
        return streamURL;
    }

    /**
     * Builds the ongoing notification and calls startForeground. Tapping it opens SlitteActivity,
     * and its Stop action sends ACTION_STOP back to this service.
     */
    private class StatusTask implements Runnable {
        @Override
        public void run() {
            try {
                PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent
                        (getApplicationContext(), SlitteActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                
                Intent stopIntent = new Intent(AudioStreamService.this, AudioStreamService.class);
                stopIntent.setAction(ACTION_STOP);
                PendingIntent stoppendingIntent = PendingIntent.getService(getApplicationContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                
                // Notification channels exist only from API 26 on. Creating the same channel ID
                // again is allowed, and FlicService uses this channel ID as well.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("channel_id2", "Low Channel", NotificationManager.IMPORTANCE_LOW));
                }
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(AudioStreamService.this, "channel_id2");

                notificationBuilder.setTicker(getResources().getString(R.string.location_name));
                notificationBuilder.setSmallIcon(R.drawable.ic_stat_play_stream);
                notificationBuilder.setOngoing(true);
                notificationBuilder.setContentTitle(AudioStreamService.this.getString(R.string.location_name));
                notificationBuilder.setContentText("Stream wird abgespielt");
                notificationBuilder.setContentIntent(contentIntent);
                notificationBuilder.addAction(R.drawable.ic_action_stop_stream, "Stop", stoppendingIntent);

                startForeground(NOTIFICATION_ID, notificationBuilder.build());
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "StatusTask", new LogData().add("ex_message", e.getMessage()));
            }
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.v(TAG, "onInfo");
        if (what == MediaPlayer.MEDIA_INFO_METADATA_UPDATE) {
            Log.e(TAG, "META DATA VERFUEGBAR!!!");
        }
        return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // All loss values are zero or negative, including transient and can-duck losses. Any loss
        // therefore releases the player completely rather than pausing it.
        if (focusChange <= 0) {
            // STOP audio
            if (m_bIsPlaying) {
                if (m_mediaPlayer != null) {
                    m_mediaPlayer.stop();
                    m_mediaPlayer.release();
                    stopForeground(true);
                    m_bIsPlaying = false;
                    EventBus.getInstance().post(getCurrentStatus());
                }
                
                if (m_streamURLQueue != null) {
                    m_streamURLQueue.clear();
                }
                
                if (m_wifiLock != null) {
                    try {
                        m_wifiLock.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "onAudioFocusChange", new LogData().add("ex_message", e.getMessage()));
                    }
                }
            }
        } else {
            // Audio kann wieder gespielt werden
            if (!m_bIsPlaying) {
                try {
                    // Regaining focus builds a new player from the URL resolved earlier. The
                    // playlist is not fetched again, and the fallback queue may already be empty.
                    init(m_strStreamURL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
