/*
 * Keeps a foreground service running that asks a native library for JSON events every three
 * seconds and turns proactive-alert events into tappable notifications. onCreate registers the
 * notification channels and builds a poll task that reschedules itself on the main looper.
 * onStartCommand shows the persistent notification, promotes the service to the foreground and
 * starts a single poll cycle, and onDestroy cancels it. Each poll parses the native result, and
 * for PROACTIVE_ALERT_REQUESTED it posts a notification whose tap opens MainActivity with the
 * event's route as its data URI.
 */
package pro.normevik.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

public class OmegaForegroundService extends Service {
    private static final String TAG = "OmegaService";
    private static final String CHANNEL_CORE     = "omega_core";
    private static final String CHANNEL_ALERTS   = "omega_alerts";
    private static final String CHANNEL_SYNC     = "omega_sync";
    private static final String CHANNEL_SECURITY = "omega_security";

    /**
     * Used both as the first delay after start and as the gap between polls.
     */
    private static final int POLL_INTERVAL_MS = 3000; // Poll a cada 3 segundos

    private Handler pollHandler;
    private Runnable pollRunnable;
    /**
     * pollRustEvents treats a null or empty return as no pending event.
     */
    public native String nativePollEvent();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "OmegaForegroundService criado. Inicializando núcleo nativo.");
        createNotificationChannels();

        // Because this uses the main looper, every native poll runs on the UI thread, so a slow
        // nativePollEvent call blocks it.
        pollHandler = new Handler(Looper.getMainLooper());
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                pollRustEvents();
                // Rescheduling happens after the poll finishes, so the interval counts from the
                // end of the previous poll, and removeCallbacks breaks the chain.
                pollHandler.postDelayed(this, POLL_INTERVAL_MS);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "OmegaForegroundService iniciado. Mantendo JNI/Rust vivo.");

        Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_CORE)
                : new Notification.Builder(this))
                .setContentTitle("ΩMEGA Core Ativo")
                .setContentText("O motor soberano está rodando em segundo plano.")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .build();
                
        // The fixed id 1 means repeated start commands replace the same ongoing notification.
        startForeground(1, notification);

        // Inicia Polling nativo (apenas um ciclo ativo, mesmo se o serviço for iniciado de novo)
        pollHandler.removeCallbacks(pollRunnable);
        pollHandler.postDelayed(pollRunnable, POLL_INTERVAL_MS);

        // START_STICKY: o Android tenta recriar o serviço se ele for morto.
        return START_STICKY;
    }

    private void pollRustEvents() {
        try {
            String eventJson = nativePollEvent();
            // An empty result means nothing is waiting, and no JSON parsing is attempted.
            if (eventJson != null && !eventJson.isEmpty()) {
                Log.i(TAG, "Evento recebido do Córtex Rust: " + eventJson);
                JSONObject evt = new JSONObject(eventJson);
                // optString returns an empty string when event_type is missing, so such events are
                // silently ignored.
                String eventType = evt.optString("event_type");
                if ("PROACTIVE_ALERT_REQUESTED".equals(eventType)) {
                    // Each missing field falls back to its default, so an event carrying only
                    // event_type still produces a usable alert.
                    showProactiveAlert(
                        evt.optString("title", "ΩMEGA Alerta"),
                        evt.optString("body", "Nova ação proativa solicitada."),
                        evt.optString("route", "omega://local/alerts")
                    );
                }
            }
        } catch (UnsatisfiedLinkError e) {
            // This is caught separately because UnsatisfiedLinkError is an Error, not an
            // Exception, and the next scheduled poll simply tries again.
            Log.w(TAG, "nativePollEvent não encontrado. Biblioteca não carregada ainda?");
        } catch (Exception e) {
            Log.e(TAG, "Erro processando evento Rust: ", e);
        }
    }

    private void showProactiveAlert(String title, String body, String route) {
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setData(Uri.parse(route));
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is shared by all alerts, but the data URI is part of intent equality, so
        // different routes get distinct PendingIntents, while alerts with the same route reuse
        // one.
        PendingIntent pi = PendingIntent.getActivity(this, 0, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL_ALERTS)
            : new Notification.Builder(this);

        Notification n = b.setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build();

        NotificationManager nm = getSystemService(NotificationManager.class);
        // Using the truncated current time as the id keeps earlier alerts from being replaced,
        // though two alerts in the same millisecond would share an id.
        if (nm != null) nm.notify((int) System.currentTimeMillis(), n);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pollHandler != null) {
            // This removes any pending poll so the runnable cannot fire after the service is gone.
            pollHandler.removeCallbacks(pollRunnable);
        }
        Log.w(TAG, "OmegaForegroundService destruído. O Android forçou o encerramento.");
    }

    private void createNotificationChannels() {
        // Channels exist only from API 26, and the builders used on older versions take no channel
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager == null) return;

            NotificationChannel core = new NotificationChannel(CHANNEL_CORE, "ΩMEGA Core", NotificationManager.IMPORTANCE_LOW);
            core.setDescription("Notificação permanente do motor residente.");

            NotificationChannel alerts = new NotificationChannel(CHANNEL_ALERTS, "ΩMEGA Alertas Proativos", NotificationManager.IMPORTANCE_HIGH);
            alerts.setDescription("Alertas de inteligência acionáveis.");

            NotificationChannel sync = new NotificationChannel(CHANNEL_SYNC, "ΩMEGA Sincronização", NotificationManager.IMPORTANCE_DEFAULT);
            sync.setDescription("Informações sobre sincronização de dados.");

            NotificationChannel security = new NotificationChannel(CHANNEL_SECURITY, "ΩMEGA Segurança", NotificationManager.IMPORTANCE_HIGH);
            security.setDescription("Alertas de autenticação e licenças.");

            // This runs on every onCreate, and recreating an existing channel leaves the
            // importance the user already has.
            manager.createNotificationChannel(core);
            manager.createNotificationChannel(alerts);
            manager.createNotificationChannel(sync);
            manager.createNotificationChannel(security);
        }
    }
}
