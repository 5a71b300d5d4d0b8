/*
 * Gives tests one place to create services, carry the intents the app starts to them, and move
 * Robolectric's main-looper clock. service() creates each service once, keeps it in services by
 * class name and registers its binder for the intents it is bound with. deliver() then drains the
 * recorded starts, handing each intent either to that shared instance or to a fresh IntentService.
 * It idles the looper between intents, so that intents a handler sends join the queue. The
 * constructor replaces the LocalBroadcastManager singleton and installs mediaInfo, the provider
 * every MediaPlayer source is decoded by.
 */
package com.evdenix.djlivemusik;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the host's part under Robolectric, where startService is only recorded and bindService
 * connects to nothing by itself: it creates services, hands their binders to bindService, starts
 * them with the intents the app sends (an IntentService handles each intent in a fresh instance,
 * on the calling thread), gives Robolectric's MediaPlayer (the device decoder's stand-in) media
 * info for every source, and records local broadcasts. Make it first in a test (it gives the test
 * a fresh LocalBroadcastManager).
 */
final class PlayerHost {

    /** Length of every track the stand-in decoder opens. */
    static final int DURATION = 187000;
    /** Time the stand-in decoder takes to prepare a source. */
    static final int PREPARE_MILLIS = 100;

    final Application app = RuntimeEnvironment.getApplication();
    /** Local broadcasts of the actions passed to record(), in order. */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Created services keyed by class name, so every bind and start of one class reaches the same
     * instance.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Start ids for onStartCommand, counted up from 1 across all non-Intent services.
     */
    private int startId;

    /** Stands in for the device's media store, as the platform's RingtoneManager uses it. */
    MediaStoreStandIn mediaStore() {
        // Registers a fresh instance under MediaStore.AUTHORITY, so content resolver calls to that
        // authority reach it.
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /** What the system's "Modify system settings" switch does for the app. */
    void allowWriteSettings(boolean allowed) {
        // Sets the write-settings app-op for this app's uid and package; allowed false sets
        // MODE_ERRORED.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    PlayerHost() {
        // LocalBroadcastManager is a support-library singleton, so in Robolectric's shared sandbox
        // it would outlive the test: earlier tests' screens would still hear this test's
        // broadcasts. Each host starts with a fresh one.
        try {
            // Clearing the private static field makes the next getInstance build a new manager
            // with no receivers.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The provider holds for the whole sandbox until replaced; a test may swap it afterwards,
        // and each new host installs this one again.
        ShadowMediaPlayer.setMediaInfoProvider(PlayerHost::mediaInfo);
    }

    /**
     * What the decoder finds in a source: a live stream (an http source that answers with no
     * length) has no duration and never ends; anything else lasts DURATION.
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource dataSource) {
        // The URI or path the app gave setDataSource, read from DataSource's private field.
        String source = ReflectionHelpers.getField(dataSource, "dataSource");
        if (source.startsWith("http")) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                try {
                    // Only a 200 answer with no content length counts as live; an answer with a
                    // length, or any other status, falls through to the fixed DURATION.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK
                            && connection.getContentLengthLong() < 0) {
                        // Duration -1, prepared after PREPARE_MILLIS.
                        ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, PREPARE_MILLIS);
                        // The only scheduled event is a no-op one day (86,400,000 ms) in, later
                        // than any time a test passes.
                        live.scheduleEventAtOffset(24 * 60 * 60 * 1000, (player, shadow) -> { });
                        return live;
                    }
                } finally {
                    // Closes the connection whether or not the answer was live.
                    connection.disconnect();
                }
            } catch (IOException e) {
                // no answer: decoded as a file, whose reading then fails or not as the app sees
            }
        }
        return new ShadowMediaPlayer.MediaInfo(DURATION, PREPARE_MILLIS);
    }

    /**
     * The running instance of a (non-Intent) service, created on first use; bindService with an
     * intent naming it and one of bindActions (or no action) connects to it.
     */
    <T extends Service> T service(Class<T> serviceClass, String... bindActions) {
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            // create() runs onCreate once. Later calls return this instance, and any bindActions
            // given then are ignored, because binders are registered only here.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
            ComponentName name = new ComponentName(app, serviceClass);
            List<Intent> bindIntents = new ArrayList<>();
            // The plain intent, with no action, is always registered.
            bindIntents.add(new Intent(app, serviceClass));
            for (String action : bindActions) {
                bindIntents.add(new Intent(action, null, app, serviceClass));
            }
            for (Intent bindIntent : bindIntents) {
                // onBind is called once per intent, and a bindService with an intent equal to this
                // one gets name and that binder.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        bindIntent, name, service.onBind(bindIntent));
            }
        }
        return serviceClass.cast(service);
    }

    /** AudioService, bindable with the START and PLAY intents the screens bind with. */
    AudioService player() {
        return service(AudioService.class, "com.evdenix.djlivemusik.audio.action.START",
                AudioService.getPlayAction());
    }

    /**
     * Delivers every started-service intent recorded so far (and those they lead to) to its
     * service, running the main looper after each; returns the intents delivered.
     */
    List<Intent> deliver() throws ClassNotFoundException {
        List<Intent> delivered = new ArrayList<>();
        // Runs posted work first, so intents the screens start from main-looper callbacks are
        // recorded before the queue is read.
        idle();
        Intent intent;
        // Repeats until no recorded start is left, including starts made while earlier ones were
        // handled.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Every intent must name its component, because the service class is taken from it.
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(serviceClass)) {
                // Each IntentService intent gets a new instance that handles it on this thread and
                // is then destroyed, so nothing carries over between that service's intents.
                Robolectric.buildIntentService(serviceClass.asSubclass(IntentService.class), intent)
                        .create().handleIntent().destroy();
            }
            else {
                // Other services get the instance from service(), created here with only the plain
                // bind intent if no test asked for it first. ++startId makes the first id 1.
                service(serviceClass.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
            }
            delivered.add(intent);
            // Runs what the handler posted, such as broadcasts and further starts, before the next
            // intent is taken.
            idle();
        }
        return delivered;
    }

    /** Starts a service with an intent built here, as the app would send it, and delivers it. */
    void start(Class<?> serviceClass, String action, String extraKey, int extraValue)
            throws ClassNotFoundException {
        Intent intent = new Intent(action, null, app, serviceClass);
        // A null extraKey sends the intent with no extra, and extraValue is then ignored.
        if (extraKey != null) {
            intent.putExtra(extraKey, extraValue);
        }
        // Only recorded until deliver() below hands it to the service.
        app.startService(intent);
        deliver();
    }

    /** Records the local broadcasts of these actions (category DEFAULT) into broadcasts. */
    void record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter matches only if it holds every category of the intent, so this lets broadcasts
        // sent with CATEGORY_DEFAULT through; intents with no category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * A playing position read right after expectedMillis was reached: Robolectric's clock is
     * shared, and a background thread of the app (SystemClock.sleep) may move it on a little.
     */
    static boolean near(int expectedMillis, int positionMillis) {
        // A half-open range: near(5000, 5000) and near(5000, 5999) hold, while near(5000, 4999)
        // and near(5000, 6000) do not.
        return positionMillis >= expectedMillis && positionMillis < expectedMillis + 1000;
    }

    static void idle() {
        // Runs only the tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper (preparing, playing). */
    static void pass(long millis) {
        // Moves the clock on by millis, running each task as its time comes, so playback positions
        // and scheduled decoder events advance with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
