package com.Renrivo.android.slitte.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.Renrivo.android.slitte.AppHost;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.utils.Preferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.BackendServer;

/** The site's radio stream (the stand-in's playlist radio.example/slitte.m3u): played, shown, stopped. */
@RunWith(RobolectricTestRunner.class)
public class AudioStreamTest {

    @Rule
    public final AppReset reset = new AppReset();

    private static final String LIVE = "https://radio.example/live/slitte.mp3";
    private static final String BACKUP = "https://radio.example/backup/slitte.mp3";

    private final Context m_context = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> m_players = new ArrayList<>();

    /** The device's media player knows the playlist's two streams. */
    @Before
    public void deviceCanPlayTheStreams() {
        for (String url : new String[]{LIVE, BACKUP}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> m_players.add(player));
    }

    private MediaPlayer player() {
        return m_players.get(m_players.size() - 1);
    }

    /** The stream that plays, or null. */
    private String playing() {
        MediaPlayer p = m_players.isEmpty() ? null : player();
        if (p == null || shadowOf(p).getState() != ShadowMediaPlayer.State.STARTED) {
            return null;
        }
        return shadowOf(p).getDataSource().equals(DataSource.toDataSource(LIVE)) ? LIVE
                : shadowOf(p).getDataSource().equals(DataSource.toDataSource(BACKUP)) ? BACKUP : "?";
    }

    private static void await(AppHost host, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            if (host != null) {
                host.settle();
            } else {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
    }

    /** The site has a stream; the user ticks the radio's Autostart in the settings; the next start plays it. */
    private AppHost startWithAutostart() throws Exception {
        AppHost host = new AppHost();
        host.start(host.launcherIntent());
        await(host, () -> SettingsManager.getINSTANCE().getStreamURL() != null);
        assertNull(host.service(AudioStreamService.class));
        Preferences.setPreference(m_context, "PREF_AUDIO_PLAY_ON_START", true);
        host.start(host.launcherIntent());
        await(host, () -> playing() != null);
        return host;
    }

    private Intent play(String url) {
        return new Intent(m_context, AudioStreamService.class).setAction(AudioStreamService.ACTION_PLAY).putExtra(AudioStreamService.INTENT_EXTRA_STREAM_URL, url);
    }

    @Test
    public void autostartPlaysTheStreamAndItsNotificationStopsIt() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            AppHost host = startWithAutostart();
            assertEquals(LIVE, playing()); // the playlist's first stream
            AudioStreamService service = (AudioStreamService) host.service(AudioStreamService.class);
            AudioManager audio = (AudioManager) m_context.getSystemService(Context.AUDIO_SERVICE);
            assertSame(service, shadowOf(audio).getLastAudioFocusRequest().listener);
            assertTrue(SlitteApp.isPlayStream());

            host.settle();
            Notification shown = shadowOf(service).getLastForegroundNotification();
            assertEquals("Stream wird abgespielt", shown.extras.getString(Notification.EXTRA_TEXT));
            assertEquals("Stop", shown.actions[0].title);

            shown.actions[0].actionIntent.send();
            host.settle();
            assertNull(playing());
            assertSame(service, shadowOf(audio).getLastAbandonedAudioFocusListener());
            assertNull(host.service(AudioStreamService.class));
            assertFalse(SlitteApp.isPlayStream());
        }
    }

    @Test
    public void onlyOnWifiTheStreamStopsWhenTheNetworkChangesToMobile() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            Preferences.setPreference(m_context, "PREF_AUDIO_ONLY_ON_WIFI", true);
            AppHost host = startWithAutostart();

            m_context.sendBroadcast(connectivity(ConnectivityManager.TYPE_WIFI));
            host.settle();
            assertEquals(LIVE, playing());

            m_context.sendBroadcast(connectivity(ConnectivityManager.TYPE_MOBILE));
            host.settle();
            assertNull(playing());
            assertNull(host.service(AudioStreamService.class));
        }
    }

    private static Intent connectivity(int type) {
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void streamRules() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            ServiceController<AudioStreamService> controller = Robolectric.buildService(AudioStreamService.class).create();
            AudioStreamService service = controller.get();

            // a playlist that can't be had plays nothing, and a later start still plays
            controller.withIntent(play("https://radio.example/none.m3u")).startCommand(0, 1);
            await(null, () -> !m_players.isEmpty());
            assertNull(playing());
            controller.withIntent(play("https://radio.example/slitte.m3u")).startCommand(0, 2);
            await(null, () -> playing() != null);
            assertEquals(LIVE, playing());

            // a stream that fails gives way to the playlist's next one
            shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
            await(null, () -> playing() != null);
            assertEquals(BACKUP, playing());

            // another app takes the audio: the stream stops; given back, it plays again
            service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
            assertNull(playing());
            service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
            await(null, () -> playing() != null);
            assertNotNull(playing());
        }
    }
}
