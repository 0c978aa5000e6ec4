/*
 * Renders one page of a paged setup flow. The page kind and its position arrive as fragment
 * arguments; the kind picks the layout, and the position decides which footer button is hidden and
 * which position dot is highlighted. On the Bluetooth and location pages, checkboxes act as touch
 * targets that open the system Bluetooth-enable dialog, the location settings screen or the
 * fine-location permission prompt. Each checkbox is ticked when the device state or a later result
 * shows its step is done. onCreateView must run before onResume and the result callbacks, since
 * they look up checkboxes in rootView. The host must be a SetupActivity whose pager adapter is
 * already set, because the page count drives the dots and the buttons.
 */
package com.norvelor.encuratecore.setup;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.BodyTextView;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.StyledActivity;
import com.norvelor.encuratecore.StyledButton;
import com.norvelor.encuratecore.models.AppModel;
import com.norvelor.encuratecore.models.StyleModel;

/**
 * One class serves all four page kinds, and the ARG_TYPE string selects which one.
 */
public class BluetoothFragment extends Fragment {
    public static final String ARG_INDEX = "FRAGMENT_INDEX";
    public static final String ARG_TYPE = "FRAGMENT_TYPE";
    /**
     * Both intro kinds share one layout and differ only in the HTML string placed in the
     * description.
     */
    public static final String INTRO_1_FRAGMENT = "INTRO_1_FRAGMENT";
    public static final String INTRO_2_FRAGMENT = "INTRO_2_FRAGMENT";
    public static final String BLUETOOTH_FRAGMENT = "BLUETOOTH_FRAGMENT";
    public static final String LOCATION_FRAGMENT = "LOCATION_FRAGMENT";
    /**
     * These request codes let onActivityResult and onRequestPermissionsResult tell their callbacks
     * apart.
     */
    public static final int REQUEST_ENABLE_BT = 100;
    public static final int REQUEST_ENABLE_LOCATION = 200;
    public static final int REQUEST_LOCATION_PERMISSION = 300;

    /**
     * Set in onCreateView and read later by onResume and the result callbacks to find checkboxes.
     */
    private View rootView;
    private String type;
    private StyleModel pageStyle;

    private final AppModel app = AppManager.getApp();
    /**
     * Zero-based page position taken from ARG_INDEX; it stays 0 when no arguments were set.
     */
    private int currentIndex = 0;

    /**
     * Consuming ACTION_DOWN keeps the checkbox's own touch handling from seeing the press, so its
     * checked state changes only from code in this class.
     */
    View.OnTouchListener onBluetoothEnableClick = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // When Bluetooth is already on, the tap does nothing further.
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The user's answer comes back to onActivityResult under REQUEST_ENABLE_BT.
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                }
                return true;
            }
            return false;
        }
    };

    View.OnTouchListener onLocationPermissionClick = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Below API 23 permissions are granted at install time, so no prompt is shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // The setup pages give the reason, so a tap after an earlier denial asks again.
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
                    }
                }
                return true;
            }
            return false;
        }
    };

    View.OnTouchListener onLocationEnableClick = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
                // Location counts as on when the GPS provider is enabled; below API 23 the tap
                // opens nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !lm.isProviderEnabled( LocationManager.GPS_PROVIDER)) {
                    Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // onResume also rechecks the GPS provider when the user returns, so the
                    // checkbox is ticked even when this result is not RESULT_OK.
                    startActivityForResult(i, REQUEST_ENABLE_LOCATION);
                }
                return true;
            }
            return false;
        }
    };

    /**
     * The framework recreates fragments through this empty constructor, so page data comes only
     * from the arguments set in newInstance.
     */
    public BluetoothFragment() {
    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static BluetoothFragment newInstance(int sectionNumber, String type) {
        BluetoothFragment fragment = new BluetoothFragment();
        // Arguments go in a Bundle rather than in fields so that they survive recreation of the
        // fragment.
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, sectionNumber);
        args.putString(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (getArguments() != null) {
            this.currentIndex = getArguments().getInt(ARG_INDEX);
            // A missing ARG_TYPE falls back to BLUETOOTH_FRAGMENT.
            this.type = getArguments().getString(ARG_TYPE, BLUETOOTH_FRAGMENT);
        }

        switch(this.type) {
            case INTRO_1_FRAGMENT:
            case INTRO_2_FRAGMENT:
                rootView = inflater.inflate(R.layout.intro_frag, container, false);
                break;
            case BLUETOOTH_FRAGMENT:
                rootView = inflater.inflate(R.layout.bluetooth_frag, container, false);
                break;
            case LOCATION_FRAGMENT:
                rootView = inflater.inflate(R.layout.location_frag, container, false);
                break;
            // An unknown type string also gets the Bluetooth layout.
            default:
                rootView = inflater.inflate(R.layout.bluetooth_frag, container, false);
        }

        // Must be built before setupPositionIcons and applyStyles, because both read pageStyle.
        this.pageStyle = new StyleModel(app.getStyle(), false, new StyleModel[]{ app.getDetailStyle(), app.getInstructionsStyle() });

        setupPositionIcons();
        applyStyles();

        LinearLayout footer = rootView.findViewById(R.id.page_footer);
        if(footer != null) {
            footer.setBackgroundColor(Color.TRANSPARENT);
        }

        // Each layout holds only some of these checkboxes, so every lookup can return null and is
        // checked before use.
        CheckBox bluetoothOn = this.rootView.findViewById(R.id.setup_bluetooth_on_btn);
        CheckBox locationPermission = this.rootView.findViewById(R.id.setup_location_permission_btn);
        CheckBox locationOn = this.rootView.findViewById(R.id.setup_location_on_btn);
        if (bluetoothOn != null) {
            bluetoothOn.setOnTouchListener(this.onBluetoothEnableClick);
        }
        if(locationPermission != null) {
            locationPermission.setOnTouchListener(this.onLocationPermissionClick);
        }
        if(locationOn != null) {
            locationOn.setOnTouchListener(this.onLocationEnableClick);
        }

        // Initial ticks mirror the current device state, so a step already done shows as checked
        // on first display.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothOn != null && mBluetoothAdapter.isEnabled()) {
            bluetoothOn.setChecked(true);
        }
        if(locationPermission != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationPermission.setChecked(true);
        }
        LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        if(locationOn != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && lm.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
            locationOn.setChecked(true);
        }

        // Only the intro kinds fill the description; other kinds keep their layout's text.
        BodyTextView desc = rootView.findViewById(R.id.setup_description);
        if(desc != null) {
            switch(this.type){
                case(INTRO_1_FRAGMENT):
                    desc.setText(StyledActivity.fromHtml(String.valueOf(getResources().getText(R.string.setup_intro_1))));
                    break;
                case(INTRO_2_FRAGMENT):
                    desc.setText(StyledActivity.fromHtml(String.valueOf(getResources().getText(R.string.setup_intro_2))));
                    break;
            }
        }

        SetupActivity activity = (SetupActivity) getActivity();
        // Example: with 4 pages, index 3 is last and hides Next, while indexes 0 to 2 hide the
        // home button instead. A lone page is treated as last whatever its index.
        if (activity.getPagerAdapter().getCount() == 1 || activity.getPagerAdapter().getCount()-1 == this.currentIndex) {
            // The last page in the setup directive
            StyledButton setupNext = rootView.findViewById(R.id.setup_next_btn);
            setupNext.setVisibility(View.GONE);
        } else {
            // NOT the last page in the setup directive
            StyledButton linkHome = rootView.findViewById(R.id.setup_home_btn);
            if(linkHome != null) {
                linkHome.setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    /**
     * Rechecks location each time the fragment resumes, which covers the return from the settings
     * screen. It only ever ticks the box and never unticks it.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && lm.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
            CheckBox locationOn = rootView.findViewById(R.id.setup_location_on_btn);
            if(locationOn != null) {
                locationOn.setChecked(true);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK ticks a box; a refusal leaves the checkbox as it was.
        if(requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                CheckBox bluetoothOn = rootView.findViewById(R.id.setup_bluetooth_on_btn);
                if(bluetoothOn != null) {
                    bluetoothOn.setChecked(true);
                }
            }
        } else if(requestCode == REQUEST_ENABLE_LOCATION) {
            if (resultCode == Activity.RESULT_OK) {
                CheckBox locationOn = rootView.findViewById(R.id.setup_location_on_btn);
                if(locationOn != null) {
                    locationOn.setChecked(true);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // One permission is requested, so only grantResults[0] is read. The length check covers a
        // cancelled request, where the array is empty.
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, yay!
                    CheckBox locationPermission = rootView.findViewById(R.id.setup_location_permission_btn);
                    if(locationPermission != null) {
                        locationPermission.setChecked(true);
                    }
                }
            }
        }
    }

    /**
     * Styles only the slider wrapper, and skips it when the layout lacks that view or no style is
     * built yet.
     */
    protected void applyStyles() {
        View wrapSlider = this.rootView.findViewById(R.id.page_slider_wrap);
        if(wrapSlider != null && this.pageStyle != null) {
            StyledActivity.applyStyleToView(this.getContext(), wrapSlider, this.pageStyle);
        }
    }

    /**
     * Draws one dot per page; a count of 0 or 1 draws none. Example: with 3 pages and currentIndex
     * 1, dots 0 and 2 get the foreground colour and dot 1 the highlight colour. If the highlight
     * colour is null, the current dot falls through to the foreground colour.
     */
    private void setupPositionIcons() {
        int totalCount = ((SetupActivity)this.getActivity()).getPagerAdapter().getCount();
        if(totalCount <= 1) {
            return;
        }

        LinearLayout dotsWrap = this.rootView.findViewById(R.id.setup_dots_wrap);

        for(int i = 0; i < totalCount; i++) {
            ImageView newDot = new ImageView(getContext());

            Drawable newDotImg = ContextCompat.getDrawable(getContext(), R.drawable.position_dot);
            if(i == this.currentIndex && this.pageStyle.getHighlightColor() != null) {
                newDotImg.setColorFilter(new PorterDuffColorFilter(this.pageStyle.getHighlightColor(), PorterDuff.Mode.SRC_ATOP));
            } else if(this.pageStyle.getForegroundColor() != null) {
                newDotImg.setColorFilter(new PorterDuffColorFilter(this.pageStyle.getForegroundColor(), PorterDuff.Mode.SRC_ATOP));
            }

            // The dimension is truncated to whole pixels and applied only left and right, which
            // spaces the dots in a row.
            int padding = (int)(this.getResources().getDimension(R.dimen.position_icon_padding));
            newDot.setPadding(padding, 0, padding, 0);
            newDot.setImageDrawable(newDotImg);
            dotsWrap.addView(newDot);
        }
    }
}
