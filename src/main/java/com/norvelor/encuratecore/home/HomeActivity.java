/*
 * Home screen. It sends the user to the main activity when the app is not loaded, and hides the
 * Events, Likes and Help buttons when the app's settings turn them off. For apps with
 * notifications, it checks Bluetooth, GPS and fine-location permission. It then shows a warning
 * dialog or starts the locator service, never both from onCreate. handleNav opens the activity for
 * the tapped button. numBackAttempts, shared by onBackPressed and onNewIntent, makes the user
 * press back twice to leave. The page style is rebuilt in onResume and dropped with the background
 * image in onStop.
 */
package com.norvelor.encuratecore.home;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.NorvelorMainActivity;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.StyledActivity;
import com.norvelor.encuratecore.StyledButton;
import com.norvelor.encuratecore.events.EventsActivity;
import com.norvelor.encuratecore.instructions.HelpActivity;
import com.norvelor.encuratecore.instructions.InfoActivity;
import com.norvelor.encuratecore.likes.LikesActivity;
import com.norvelor.encuratecore.maps.MapActivity;
import com.norvelor.encuratecore.models.StyleModel;
import com.norvelor.encuratecore.setup.SetupActivity;
import com.norvelor.encuratecore.tours.TourSelectionActivity;

// Home screen: navigation buttons to the Tours, Map, Info, Events, Likes and Help Activities

public class HomeActivity extends StyledActivity {

    /**
     * Back presses counted since the activity was created or last got a new intent; 0 means the
     * next press only shows a warning.
     */
    private int numBackAttempts = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Redirects before setContentView, so none of the button or setup checks run without
        // loaded app data.
        if(!AppManager.getInstance().appIsLoaded()) {
            startActivity(new Intent(getApplicationContext(), NorvelorMainActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.home_act);


        // SHOW or HIDE the Events Button
        boolean showEventsButton = AppManager.getApp().getShowHomeEventsButton();
        StyledButton eventsBtn = findViewById(R.id.home_events_btn);
        // Hides a button only if the settings say so and it is currently visible. A button already
        // hidden by the layout stays hidden even when the setting says to show it. The same rule
        // applies to the Likes and Help buttons.
        if(!showEventsButton && eventsBtn.getVisibility() == View.VISIBLE) {
            eventsBtn.setVisibility(View.GONE);
        }

        // SHOW or HIDE the Likes Button
        boolean showLikesButton = AppManager.getApp().getShowHomeLikesButton();
        StyledButton likesBtn = findViewById(R.id.home_likes_btn);
        if(!showLikesButton && likesBtn.getVisibility() == View.VISIBLE ) {
            likesBtn.setVisibility(View.GONE);
        }

        // SHOW or HIDE the Help Button
        boolean showHelpButton = AppManager.getApp().getShowHomeHelpButton();
        StyledButton helpBtn = findViewById(R.id.home_help_btn);
        if(!showHelpButton && helpBtn.getVisibility() == View.VISIBLE ) {
            helpBtn.setVisibility(View.GONE);
        }


        // Check if you have GPS and Bluetooth if this is an "appWithNotifications"
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Warns when the app has notifications and either a Bluetooth adapter exists but is off,
        // or, on API 23 and up, GPS is off or fine location is not granted. A device with no
        // Bluetooth adapter on API 22 is never warned.
        if(AppManager.getInstance().hasNotifications() &&
                ((bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) ||
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (!locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) || ContextCompat.checkSelfPermission( getApplicationContext(),
                                Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED)))
        ) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.setup_warning_title);
            builder.setMessage(R.string.setup_warning_msg);

            // Only closes the dialog; the locator service is not started on this path.
            builder.setPositiveButton(R.string.setup_warning_positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing, and let the dialog be dismissed - continue to use the app!
                    Log.d("SetupWarning", "User is deliberately using the app without bluetooth or location services!");
                }
            });

            // Finishing Home here leaves only the Setup screen open.
            builder.setNegativeButton(R.string.setup_warning_negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Take user to Setup Screen to enable Bluetooth and/or Location Services
                    Intent intent = new Intent(getApplicationContext(), SetupActivity.class);
                    startActivity(intent);
                    finish();
                }
            });

            builder.create().show();

        } else {

            // Turn on the Locator Service - listen for notifications
            AppManager.getInstance().startLocatorService(getApplicationContext());

        }


    }



    /**
     * Picks the target activity from the tapped view's id. Each intent carries a "new" extra
     * holding the class's toString text, which Java formats as "class " followed by the full class
     * name.
     */
    public void handleNav(View view) {

        int id = view.getId();
        Intent intent = null;

        if(id == R.id.home_tours_btn) {
            intent = new Intent(this.getApplicationContext(), TourSelectionActivity.class);
            intent.putExtra("new", TourSelectionActivity.class.toString());

        } else if (id == R.id.home_map_btn) {
            intent = new Intent(this.getApplicationContext(), MapActivity.class);
            intent.putExtra("new", MapActivity.class.toString());

        } else if (id == R.id.home_info_btn) {
            intent = new Intent(this.getApplicationContext(), InfoActivity.class);
            intent.putExtra("new", InfoActivity.class.toString());

        } else if (id == R.id.home_events_btn) {
            intent = new Intent(this.getApplicationContext(), EventsActivity.class);
            intent.putExtra("new", EventsActivity.class.toString());

        } else if (id == R.id.home_likes_btn) {
            intent = new Intent(this.getApplicationContext(), LikesActivity.class);
            intent.putExtra("new", LikesActivity.class.toString());

        } else if (id == R.id.home_help_btn) {
            intent = new Intent(this.getApplicationContext(), HelpActivity.class);
            intent.putExtra("new", HelpActivity.class.toString());

        }


        startActivity(intent);
    }



    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A returning Home screen again needs two back presses to exit.
        numBackAttempts = 0;
    }

    @Override
    public void onBackPressed() {

        // This allows the user to have one false exit of the Home Screen
        // Then, on the second "back" button press, the application will actually quit!
        if(numBackAttempts > 0) {
            super.onBackPressed();
        } else {

            numBackAttempts++;
            Toast.makeText(this.getApplicationContext(), "Press Back again to Exit Application.", Toast.LENGTH_SHORT).show();

        }

    }


    @Override
    public void onResume() {
        super.onResume();

        // Merge the global Style with specific Style for the Main Screen
        pageStyle = new StyleModel(app.getStyle(), true, new StyleModel[] {
                app.getHomePageStyle()
        });

        applyStyles();

    }


    @Override
    public void onStop() {

        // Safe to drop, because onResume builds a new style before applyStyles runs again.
        pageStyle = null;

        ImageView bg = findViewById(R.id.home_bg_img);

        if(bg != null) {
            // Both the drawable and the bitmap are cleared, so the view holds no image while the
            // screen is stopped.
            bg.setImageDrawable(null);
            bg.setImageBitmap(null);
        }

        super.onStop();
    }


}
