package com.Renrivo.android.slitte;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.Renrivo.android.utils.thread.TaskExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Plays Android's part for the app under Robolectric: creates the manifest's providers, launches an activity,
 * runs the services the app starts and follows the activities it starts, until the app is quiet.
 */
public final class AppHost {

    private final Application m_app = RuntimeEnvironment.getApplication();
    /**
     * Kept in start order; top() walks back from the end.
     */
    private final List<ActivityController<? extends Activity>> m_activities = new ArrayList<>();
    /**
     * Keyed by class name: one running instance per service class.
     */
    private final Map<String, ServiceController<? extends Service>> m_services = new HashMap<>();
    /** The intents the app started for other apps (browser, settings, …), in order: Android hands them on. */
    public final List<Intent> others = new ArrayList<>();
    /**
     * Every host of the test, so closeAll can take all of them down.
     */
    private static final List<AppHost> s_hosts = new ArrayList<>();

    public AppHost() throws Exception {
        s_hosts.add(this);
        // Robolectric creates manifest <provider>s lazily (robolectric#8461): touch each one
        ProviderInfo[] providers = m_app.getPackageManager()
                .getPackageInfo(m_app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        // A package without providers gives null here.
        for (ProviderInfo p : providers == null ? new ProviderInfo[0] : providers) {
            // An authority entry may list several authorities separated by ';'. The first is
            // enough to create the provider, and the client is closed at once.
            m_app.getContentResolver().acquireContentProviderClient(p.authority.split(";")[0]).close();
        }
    }

    /** The intent the launcher icon sends. */
    public Intent launcherIntent() {
        return m_app.getPackageManager().getLaunchIntentForPackage(m_app.getPackageName());
    }

    /** Starts the activity of {@code intent} and follows the app until it is quiet; returns the top activity. */
    public Activity start(Intent intent) throws Exception {
        launch(intent);
        return settle();
    }

    /**
     * Creates the activity of {@code intent}; one that finishes in onCreate (a trampoline) is destroyed without being
     * started, as on Android, one that finishes later goes through its end.
     */
    private void launch(Intent intent) throws Exception {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(activityClass(intent), intent).create();
        m_activities.add(c);
        // Only an activity that did not finish in onCreate is started and shown.
        if (!c.get().isFinishing()) {
            c.start().postCreate(null).resume().visible();
        }
        // Checked again, since an activity may also finish while starting or resuming.
        if (c.get().isFinishing()) {
            finish(c);
        }
    }

    /** Runs the looper, started services and started activities until nothing more happens. */
    public Activity settle() throws Exception {
        // At most 50 rounds. Each moves the main looper's clock on by 100 ms and waits for the
        // background work.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drainAsyncTasks();
            boolean busy = false;
            Intent service;
            // Every service started so far runs first, and a service may start more of them.
            while ((service = shadowOf(m_app).getNextStartedService()) != null) {
                runService(service);
                busy = true;
            }
            // Iterates over a copy, because launch adds to m_activities while the loop runs.
            for (ActivityController<? extends Activity> c : new ArrayList<>(m_activities)) {
                Intent next = shadowOf(c.get()).getNextStartedActivity();
                // Only explicit intents to this package are played out. Implicit ones and those
                // for other apps go to others.
                if (next != null && next.getComponent() != null
                        && next.getComponent().getPackageName().equals(m_app.getPackageName())) {
                    ActivityController<? extends Activity> running = running(next);
                    // An activity that takes a new intent gets it instead of a second instance
                    // being made.
                    if (running != null) {
                        running.newIntent(next);
                    } else {
                        launch(next);
                    }
                    busy = true;
                } else if (next != null) {
                    others.add(next);
                }
            }
            // A quiet round is not enough within the first three rounds: the results of background
            // work reach the looper a round later.
            if (!busy && round > 2) {
                break;
            }
            // Real time for the app's own threads, which the looper's clock does not move.
            Thread.sleep(50);
        }
        return top();
    }

    /** The controller of a started activity, to play the user's part in its lifecycle (leave the app, come back). */
    public ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> c : m_activities) {
            if (c.get() == activity) {
                return c;
            }
        }
        return null;
    }

    /** Follows the app until {@code done} (at most 30 s): its data comes from the stand-in on threads of its own. */
    public Activity settleUntil(java.util.function.BooleanSupplier done) throws Exception {
        // The condition is checked before each round, so one already true returns at once. After
        // 30 s it returns without error, and the caller must check again.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            settle();
        }
        return top();
    }

    /** The launcher's start, followed until the main screen's tapp page is loaded and the data sync's tapps are in. */
    public Activity startMain() throws Exception {
        start(launcherIntent());
        settleUntil(() -> {
            WebView web = webView(top().getWindow().getDecorView());
            return web != null && ShadowPageWebView.page(web) != null && synced();
        });
        return settle(); // the main screen builds the synced tapps anew
    }

    /** Whether the data sync's tapps are in (until then the app shows the tapps it ships, R.raw.tapps, and builds them anew). */
    public static boolean synced() {
        // 0 until the data sync has stored a timestamp.
        return com.Renrivo.android.slitte.manager.TabManager.getINSTANCE().getTimestamp() != 0;
    }

    public Activity top() {
        // The newest activity that is not finishing; if all are finishing, the newest one. With no
        // activity started this throws.
        for (int i = m_activities.size() - 1; i >= 0; i--) {
            if (!m_activities.get(i).get().isFinishing()) {
                return m_activities.get(i).get();
            }
        }
        return m_activities.get(m_activities.size() - 1).get();
    }

    /**
     * Waits for the app's background work so far: the AsyncTasks and the TaskExecutor's threads (the data sync); their
     * results then wait on the main looper. Work that waits for the main thread goes on in the next round.
     */
    private static void drainAsyncTasks() throws Exception {
        // An empty task on the serial executor runs only after every AsyncTask queued before it.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        try {
            marker.get(10, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // A queued task that waits for the main thread blocks the marker; the rest is left for
            // the next round.
            return;
        }
        // TaskExecutor's private field must keep the name EXECUTOR.
        Field executor = TaskExecutor.class.getDeclaredField("EXECUTOR");
        executor.setAccessible(true);
        for (Object pool : new Object[]{executor.get(null), AsyncTask.THREAD_POOL_EXECUTOR}) {
            // Waits up to 1000 × 10 ms, 10 s per pool, for no thread to be active, and goes on
            // after that in any case.
            for (int i = 0; i < 1000 && ((ThreadPoolExecutor) pool).getActiveCount() > 0; i++) {
                Thread.sleep(10);
            }
        }
    }

    /** The end of the test's process (AppReset): every activity and service the hosts started is taken down. */
    static void closeAll() {
        try {
            drainAsyncTasks(); // no work of this test's app may go on into the next test
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (AppHost host : s_hosts) {
            for (ActivityController<? extends Activity> c : host.m_activities) {
                try {
                    // Activities already destroyed by leave or finish are skipped. One failing
                    // teardown does not stop the others.
                    if (!c.get().isDestroyed()) {
                        finish(c);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            for (ServiceController<? extends Service> c : host.m_services.values()) {
                try {
                    c.destroy(); // the running services end with the process
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        // Cleared so a later test does not take these hosts down again.
        s_hosts.clear();
        try { // the process lifecycle ends "stopped" with no activity counted, as the next test's new process starts
            ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
            // These are private counters of androidx's ProcessLifecycleOwner. They are zeroed
            // first so the dispatches below find no activity started or resumed.
            for (String counter : new String[]{"mStartedCounter", "mResumedCounter"}) {
                Field field = ProcessLifecycleOwner.class.getDeclaredField(counter);
                field.setAccessible(true);
                field.setInt(owner, 0);
            }
            if (owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                // Pause comes before stop, as on a device.
                for (String step : new String[]{"dispatchPauseIfNeeded", "dispatchStopIfNeeded"}) {
                    Method method = ProcessLifecycleOwner.class.getDeclaredMethod(step);
                    method.setAccessible(true);
                    method.invoke(owner);
                }
            }
        } catch (ReflectiveOperationException e) {
            // A renamed member of the library fails loudly rather than leaving the process counted
            // as started.
            throw new IllegalStateException(e);
        }
    }

    /** Takes a finished activity down as Android does: paused and stopped (as far as it is not yet), destroyed. */
    private static void finish(ActivityController<? extends Activity> c) {
        // An activity without a lifecycle counts as resumed, so it is paused and stopped before it
        // is destroyed.
        Lifecycle.State state = c.get() instanceof LifecycleOwner
                ? ((LifecycleOwner) c.get()).getLifecycle().getCurrentState() : Lifecycle.State.RESUMED;
        // Each step runs only if the activity got that far: a trampoline destroyed after onCreate
        // is neither paused nor stopped.
        if (state.isAtLeast(Lifecycle.State.RESUMED)) {
            c.pause();
        }
        if (state.isAtLeast(Lifecycle.State.STARTED)) {
            c.stop();
        }
        c.destroy();
    }

    /** The running activity that gets {@code intent} as a new intent (its launch mode or SINGLE_TOP), or null. */
    private ActivityController<? extends Activity> running(Intent intent) throws Exception {
        int launchMode = m_app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        // A standard launch without SINGLE_TOP always makes a new instance.
        if (launchMode == ActivityInfo.LAUNCH_MULTIPLE && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) {
            return null;
        }
        for (ActivityController<? extends Activity> c : m_activities) {
            // Any live instance of the class counts, not only the top one.
            if (!c.get().isFinishing() && c.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                return c;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) throws Exception {
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(cls)) {
            // An IntentService gets a new instance for every start and handles its intent at once
            // on this thread.
            Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent();
        } else {
            // a started service runs on (one instance gets each start) until it stops itself
            dropStopped();
            ServiceController<? extends Service> running = m_services.get(cls.getName());
            if (running == null) {
                running = Robolectric.buildService(cls, intent).create();
                m_services.put(cls.getName(), running);
            }
            // Every start is sent as start id 1 with no flags.
            running.withIntent(intent).startCommand(0, 1);
            // Checked before and after the start, so a service that stopped itself is destroyed
            // and never reused.
            dropStopped();
        }
    }

    private void dropStopped() {
        for (String name : new ArrayList<>(m_services.keySet())) {
            if (shadowOf(m_services.get(name).get()).isStoppedBySelf()) {
                m_services.remove(name).destroy();
            }
        }
    }

    /** The user leaves {@code activity} (back): it finishes and goes through its end, as on a device. */
    public Activity leave(Activity activity) throws Exception {
        // finish comes first, so the activity sees isFinishing in its onPause and onDestroy.
        activity.finish();
        for (ActivityController<? extends Activity> c : m_activities) {
            if (c.get() == activity) {
                c.pause().stop().destroy();
            }
        }
        return settle();
    }

    /** The instance of a started service that still runs, or null. */
    public Service service(Class<? extends Service> cls) {
        ServiceController<? extends Service> running = m_services.get(cls.getName());
        return running == null ? null : running.get();
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    /** The first visible web view under {@code v}, or null. */
    public static WebView webView(View v) {
        // isShown needs the view and every parent to be visible, so hidden web views are passed
        // over. The search goes depth-first in child order.
        if (v instanceof WebView && v.isShown()) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = webView(g.getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }
}
