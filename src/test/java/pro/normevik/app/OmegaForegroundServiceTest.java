/*
 * Robolectric tests that drive OmegaForegroundService through start, main-looper polling and
 * destroy, then check the notifications it posts. Events are lines appended to the file named by
 * the OMEGA_EVENTS environment variable, which the loaded core reads. Each tick advances the main
 * looper so the service polls. The Before method loads the core by launching MainActivity. The
 * helpers are static so CoreNotLoadedTest can reuse them without that launch.
 */
package pro.normevik.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class OmegaForegroundServiceTest {
    /**
     * Only the opening of a JSON object with no closing brace. Callers append optional fields and
     * the closing brace.
     */
    static final String ALERT = "{\"event_type\":\"PROACTIVE_ALERT_REQUESTED\"";
    private MainActivity activity;

    /**
     * Stale lines left by an earlier run would otherwise be read as pending events.
     */
    @BeforeClass
    public static void noEvents() {
        // The core reads the event file from its start in each test JVM.
        new File(System.getenv("OMEGA_EVENTS")).delete();
    }

    @Before
    public void launch() {
        // The app's start, which loads the native core's stand-in.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The second FileWriter argument opens the file in append mode. Lines written later in a test
     * therefore queue behind earlier ones instead of replacing them.
     */
    static void events(String... lines) throws IOException {
        try (FileWriter w = new FileWriter(System.getenv("OMEGA_EVENTS"), true)) {
            for (String line : lines) w.write(line + "\n");
        }
    }

    /**
     * Uses flags 0 and startId 1. Returning the controller lets a test send further start commands
     * or destroy the service.
     */
    static ServiceController<OmegaForegroundService> start() {
        return Robolectric.buildService(OmegaForegroundService.class).create().startCommand(0, 1);
    }

    /**
     * The tests treat each advance as one poll: after the first tick one alert is expected, after
     * the second two.
     */
    static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
    }

    /**
     * Relies on the next scheduled time being zero once no task is pending, which
     * destroyStopsPolling checks.
     */
    static boolean polling() {
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0;
    }

    /**
     * Gathers every notification posted so far in the test and keeps only those on the given
     * channel.
     */
    static List<Notification> posted(String channel) {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(nm).getAllNotifications().stream()
            .filter(n -> channel.equals(n.getChannelId())).collect(Collectors.toList());
    }

    static String text(Notification n, String key) {
        return n.extras.getString(key);
    }

    @Test
    public void launchingMainActivityStartsTheService() {
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(OmegaForegroundService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void startCreatesChannelsAndStaysInForeground() {
        OmegaForegroundService service = Robolectric.buildService(OmegaForegroundService.class).create().get();
        // Calling onStartCommand directly with a null intent must still return START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        NotificationManager nm = service.getSystemService(NotificationManager.class);
        // Channel ids and expected importances are paired by index.
        String[] ids = {"omega_core", "omega_alerts", "omega_sync", "omega_security"};
        int[] importance = {NotificationManager.IMPORTANCE_LOW, NotificationManager.IMPORTANCE_HIGH,
            NotificationManager.IMPORTANCE_DEFAULT, NotificationManager.IMPORTANCE_HIGH};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], importance[i], nm.getNotificationChannel(ids[i]).getImportance());
        }
        // The foreground notification is expected under id 1 on the low-importance core channel.
        Notification core = shadowOf(nm).getNotification(1);
        assertEquals("omega_core", core.getChannelId());
        assertEquals("ΩMEGA Core Ativo", text(core, Notification.EXTRA_TITLE));
    }

    @Test
    public void alertEventsBecomeNotificationsOneATick() throws IOException {
        events(ALERT + ",\"title\":\"T\",\"body\":\"B\",\"route\":\"omega://local/x\"}", ALERT + "}");
        // A second start command with startId 2. The single alert after one tick shows the extra
        // command does not drain two events per tick.
        start().startCommand(0, 2);
        tick();
        List<Notification> alerts = posted("omega_alerts");
        assertEquals(1, alerts.size());
        Notification n = alerts.get(0);
        assertEquals("T", text(n, Notification.EXTRA_TITLE));
        assertEquals("B", text(n, Notification.EXTRA_TEXT));
        assertNotEquals(0, n.flags & Notification.FLAG_AUTO_CANCEL);
        // The tap intent must reopen MainActivity with the event's route as its data.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("omega://local/x", open.getDataString());

        tick();
        alerts = posted("omega_alerts");
        assertEquals(2, alerts.size());
        // Order among posted notifications is not relied on, so the titled alert is removed by its
        // title.
        alerts.removeIf(a -> "T".equals(text(a, Notification.EXTRA_TITLE)));
        n = alerts.get(0);
        // The second event lacked title, body and route, so defaults are expected.
        assertEquals("ΩMEGA Alerta", text(n, Notification.EXTRA_TITLE));
        assertEquals("Nova ação proativa solicitada.", text(n, Notification.EXTRA_TEXT));
        assertEquals("omega://local/alerts", shadowOf(n.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void eventsThatAreNoAlertPostNoneAndPollingGoesOn() throws IOException {
        events("{\"event_type\":\"SYNC_DONE\",\"title\":\"T\"}", "not json");
        start();
        tick(); // another type
        tick(); // not JSON
        tick(); // none pending
        assertTrue(posted("omega_alerts").isEmpty());
        // An alert appended after the non-alert and malformed lines is still picked up, so polling
        // continued past them.
        events(ALERT + "}");
        tick();
        assertEquals(1, posted("omega_alerts").size());
    }

    @Test
    public void destroyStopsPolling() {
        ServiceController<OmegaForegroundService> service = start();
        assertTrue(polling());
        // Destroying must leave nothing scheduled on the main looper.
        service.destroy();
        assertFalse(polling());
    }
}
