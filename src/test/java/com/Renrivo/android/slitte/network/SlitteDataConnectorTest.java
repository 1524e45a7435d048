/*
 * Calls SlitteDataConnector's sync and upload methods directly against a BackendServer and checks
 * where the results end up: SettingsManager, TabManager, the push site manager, the server's
 * store, started services and events on the EventBus. Each test starts a fresh server and
 * registers the listener before it runs, then unregisters and closes the server after. The events
 * list therefore holds only that test's events, in the order they arrived. The tests read events
 * by index, so each call must post its event before the next call is made.
 */
package com.Renrivo.android.slitte.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.Renrivo.android.chayns.api.models.PushSetting;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.data.model.MyChaynsPushData;
import com.Renrivo.android.slitte.events.OnChoosePictureEvent;
import com.Renrivo.android.slitte.events.OnFileUploadResultEvent;
import com.Renrivo.android.slitte.events.OnPushLocationsSavedEvent;
import com.Renrivo.android.slitte.manager.MyChaynsPushManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent;
import com.Renrivo.android.slitte.service.ResourceService;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SlitteDataConnectorTest {

    @Rule
    public final AppReset reset = new AppReset();

    /**
     * Started in start and closed in stop, one server per test.
     */
    private BackendServer m_server;
    private final List<Object> m_events = new ArrayList<>();
    private final Object m_listener = new Object() {
        @Subscribe
        public void tabs(OnTabsChangedEvent event) {
            m_events.add(event);
        }

        @Subscribe
        public void pushLocations(OnPushLocationsSavedEvent event) {
            m_events.add(event);
        }

        @Subscribe
        public void picture(OnChoosePictureEvent event) {
            m_events.add(event);
        }

        @Subscribe
        public void file(OnFileUploadResultEvent event) {
            m_events.add(event);
        }
    };

    @Before
    public void start() throws Exception {
        m_server = BackendServer.start();
        EventBus.getInstance().register(m_listener);
    }

    @After
    public void stop() {
        // The EventBus is one shared instance, so unregistering here keeps this listener from
        // collecting a later test's events.
        EventBus.getInstance().unregister(m_listener);
        m_server.close();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Settings sync: the site's settings reach SettingsManager, and the web resources are loaded as they are cached. */
    @Test
    public void locationSettingsGoToSettingsManagerAndStartTheResourceService() {
        new SlitteDataConnector().getLocationSettings();

        SettingsManager settings = SettingsManager.getINSTANCE();
        // These values are the ones the server returns for the site settings.
        assertEquals("#005EB8", settings.getThemeColor());
        assertEquals(30, settings.getImprint().getImprintTappId());
        assertEquals("UA-10000000-1", settings.getGaIds().get(0));
        assertEquals(2, settings.getPushTypes().size());
        assertEquals("Open", settings.getPushCategory("reply").getButtons().get(0).getTitle());
        assertTrue(settings.isResourceCaching());
        // getNextStartedService hands out each started intent once, in order, so the loop walks
        // forward to the first ResourceService start and ends at null if there is none.
        Intent started = shadowOf(app()).getNextStartedService();
        while (started != null && !ResourceService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app()).getNextStartedService(); // the app's own start asks for its data too
        }
        assertNotNull(started);
        // Without the remove extra, the service is started to load the resources rather than to
        // remove them.
        assertFalse(started.hasExtra(ResourceService.INTENT_EXTRA_REMOVE_RESOURCES));
    }

    /** Tapps sync: the tapps go to TabManager and the app is told; a stopped transfer drops what still comes. */
    @Test
    public void tappsGoToTabManagerUnlessTheTransferWasStopped() {
        // The timestamp starts at 0 so that any stored response shows up as a change.
        TabManager.getINSTANCE().setTimestamp(0);
        SlitteDataConnector connector = new SlitteDataConnector();
        // After stopDataTransfer the tapps call stores nothing and the timestamp stays 0.
        connector.stopDataTransfer();
        connector.getTapps();
        assertEquals(0, TabManager.getINSTANCE().getTimestamp());

        // After updateAccessToken the same call stores the response again.
        connector.updateAccessToken();
        connector.getTapps();
        assertEquals(1700000300, TabManager.getINSTANCE().getTimestamp());
        // The stopped call posted no event, so the event for the stored tapps is at index 0.
        assertTrue(((OnTabsChangedEvent) m_events.get(0)).isFromServer());
    }

    /** Push settings: what the user changed is sent for the device and marked saved. */
    @Test
    public void changedPushSettingsAreSentAndMarkedSaved() {
        SlitteDataConnector connector = new SlitteDataConnector();
        // The location settings are loaded first because push setting 2 comes from them.
        connector.getLocationSettings();
        PushSetting chat = SettingsManager.getINSTANCE().getPushSetting(2);
        chat.setSound(false);
        // Saving locally marks the push settings as unsaved until savePushSettings has sent them.
        SettingsManager.getINSTANCE().savePushSetting(chat);
        assertFalse(SettingsManager.getINSTANCE().isPushSaved());

        connector.savePushSettings();

        assertTrue(SettingsManager.getINSTANCE().isPushSaved());
        // The server's store keeps the body that was sent under the device push settings key, and
        // Gson reads it back as an array.
        PushSetting[] sent = new Gson().fromJson(m_server.store().get("chayns/device/pushSettings"), PushSetting[].class);
        assertEquals(2, sent.length);
        // The second entry carries sound off, the change made above.
        assertFalse(sent[1].isSound());
    }

    /** myChayns push: the sites come with name and colours of the site settings; a change is saved back. */
    @Test
    public void myChaynsPushSitesComeWithTheirSiteSettingsAndChangesAreSaved() {
        SlitteDataConnector connector = new SlitteDataConnector();
        connector.getMyChaynsPush();

        MyChaynsPushData site = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(1234);
        assertEquals("Slitte", site.getName());
        // The colour comes without a leading hash, unlike the theme colour "#005EB8" read from the
        // same settings.
        assertEquals("005EB8", site.getColor());
        assertTrue(((OnPushLocationsSavedEvent) m_events.get(0)).isSuccess());
        // The same site is also found by its site id string, not only by the number 1234.
        assertTrue(MyChaynsPushManager.getINSTANCE().isMyChaynsPushExist("77890-12345"));

        // Disables site 1234 locally. Saving sends the list, and the first stored entry reads back
        // with enabled false.
        MyChaynsPushManager.getINSTANCE().updateMyChaynsPushData(1234, false);
        connector.saveMyChaynsPush();
        assertFalse(m_server.store().get("chayns/mychayns/push").getAsJsonArray().get(0).getAsJsonObject().get("enabled").getAsBoolean());
    }

    /** Uploads: a file goes to the page's upload server, a picture back to the page as a data URL. */
    @Test
    public void fileIsUploadedToThePagesServerAndPictureHandedBackAsDataUrl() throws Exception {
        // The upload route answers "stored" only if the multipart body carries both the file name
        // and the file's content, and "bad" otherwise. A "stored" answer therefore proves that
        // both arrived.
        m_server.route("frontend.example", "/upload", ex -> ex.send(200, "text/plain", ex.body().contains("filename=\"note.txt\"") && ex.body().contains("hello") ? "stored" : "bad"));
        File file = new File(app().getCacheDir(), "note.txt");
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        File picture = new File(app().getCacheDir(), "cache.png");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        SlitteDataConnector connector = new SlitteDataConnector();

        connector.sendFile(file.getPath(), "https://frontend.example/upload");
        // With no upload URL a result event still arrives, but its response is null.
        connector.sendFile(file.getPath(), null);
        // The picture is read from disk and handed back as a data URL. Its three bytes 1, 2, 3
        // encode to AQID in base64.
        connector.sendTakenPicture(picture.getPath(), null);

        // The events came in call order, so indexes 0 to 2 match the three calls above.
        assertEquals("stored", ((OnFileUploadResultEvent) m_events.get(0)).getResponse());
        assertNull(((OnFileUploadResultEvent) m_events.get(1)).getResponse());
        assertEquals("data:image/png;base64,AQID", ((OnChoosePictureEvent) m_events.get(2)).getURL());
    }

    /** A new myChayns push site is kept and the data service is asked to save the sites. */
    @Test
    public void addedMyChaynsPushSiteIsKeptAndSaved() {
        com.Renrivo.android.chayns.api.models.MyChaynsPushContents contents = new com.Renrivo.android.chayns.api.models.MyChaynsPushContents();
        contents.setSiteId("77891-23456");
        contents.setEnabled(true);
        boolean[] called = {false};

        // called[0] is checked right after this line without waiting, so the callback has run
        // before addMyChaynsPushContents returns.
        MyChaynsPushManager.getINSTANCE().addMyChaynsPushContents(new MyChaynsPushData(contents), () -> called[0] = true);

        assertTrue(called[0]);
        assertTrue(MyChaynsPushManager.getINSTANCE().isMyChaynsPushExist("77891-23456"));
        // The first started service is the data service, with the push extra that asks it to save
        // the sites.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(SlitteDataService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra(SlitteDataService.SLITTE_MYCHAYNS_PUSH));
    }
}
