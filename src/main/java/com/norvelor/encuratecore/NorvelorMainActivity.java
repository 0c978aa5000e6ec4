package com.norvelor.encuratecore;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.norvelor.encuratecore.home.HomeActivity;
import com.norvelor.encuratecore.setup.SetupActivity;

import java.util.Locale;

/**
 * Activity used to launch the application.
 */
public class NorvelorMainActivity extends AppCompatActivity {

    public static final String APP_PREFS = "APP_PREFS";
    public static final String FIRST_LAUNCH = "FIRST_LAUNCH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the loading screen while the app config is loaded
        setContentView(R.layout.loading_act);

        // The loader is expected to call applicationLoadComplete on this activity once the config
        // is ready.
        AppManager.getInstance().loadAppConfig(this);
    }

    /**
     * This sets the locale to the specified in the activity, first converting the type of value
     * we have as a resource to a locale
     * @param newBase the starting context to rebase from
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so the locale is fixed before any layout or string is inflated.
        Resources res = newBase.getResources();

        //Load the locale from XML Files
        int id = res.getIdentifier("app_language", "string",
                newBase.getPackageName());

        // If the app_language resource is absent, the id is 0 and getString throws, so every build
        // must define it.
        String language = res.getString(id);

        //Get the locale
        Locale locale = new Locale(language);

        //Set the locale's configuration
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        //Apply the configuration
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }

    /**
     * Decides between setup and home, records the first launch, then finishes this activity so
     * back does not return to the loading screen.
     */
    public void applicationLoadComplete() {
        boolean showNotificationSetup = AppManager.getInstance().hasNotifications();
        boolean showBluetoothSetup = false;
        boolean showLocationSetup = false;

        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                APP_PREFS, Context.MODE_PRIVATE);

        boolean isFirstLaunch = prefs.getBoolean(FIRST_LAUNCH, true);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the device has no Bluetooth, so no Bluetooth setup is offered.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            showBluetoothSetup = true;
        }

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only check on >= Marshmallow, if location isn't enabled, and if the app doesn't have
        // permission to access location
        if (!(Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || lm.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                ContextCompat.checkSelfPermission(this.getApplicationContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)) {
            showLocationSetup = true;
        }

        Intent nextActivity;
        // The first launch always goes to setup; later launches go there only when notifications
        // are used and Bluetooth or location still needs attention.
        if (isFirstLaunch || showNotificationSetup && (showBluetoothSetup || showLocationSetup)) {
            nextActivity = new Intent(getApplicationContext(), SetupActivity.class);
        } else {
            nextActivity = new Intent(getApplicationContext(), HomeActivity.class);
        }

        // The flag is cleared after the destination is chosen, so this launch still counts as the
        // first.
        if (isFirstLaunch) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(FIRST_LAUNCH, false);
            editor.apply();
        }

        // If live events are enabled and the home button for live events is enabled,
        // schedule the live events update job with an interval of 180
        if (AppManager.getApp().getAllowLiveEvents() &&
                AppManager.getApp().getShowHomeEventsButton()) {
            // The interval 180 is passed unchanged; its unit is set by
            // scheduleLiveEventsUpdateJob.
            AppManager.getInstance().scheduleLiveEventsUpdateJob(this, 180);
        }

        AppManager.getInstance().getLogger().appDidFinishLaunching();
        startActivity(nextActivity);

        this.finish();
    }
}
