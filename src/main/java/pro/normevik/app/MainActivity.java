/*
 * Loads the native core library, logs the route carried by the launch intent, then starts the
 * foreground service. It uses startForegroundService from Android O onward and startService on
 * older releases.
 */
package pro.normevik.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class MainActivity extends Activity {
    private static final String TAG = "OmegaMain";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the native core whose nativePollEvent the service polls.
        System.loadLibrary("omega_core");
        // When the intent has no data URI, string concatenation logs the word null.
        Log.i(TAG, "MainActivity aberta. Rota: " + getIntent().getData());
        Intent service = new Intent(this, OmegaForegroundService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service);
        else startService(service);
    }
}
