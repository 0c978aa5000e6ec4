package com.norvelor.encuratecore.setup;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.NorvelorMainActivity;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.StyledActivity;
import com.norvelor.encuratecore.home.HomeActivity;
import com.norvelor.encuratecore.models.StyleModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry screen for first-run setup; it builds only the pages still needed from the current
 * Bluetooth and location state.
 */
public class SetupActivity extends StyledActivity
    implements ComponentCallbacks2 {
    /**
     * The {@link PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link androidx.fragment.app.FragmentStatePagerAdapter}.
     */
    private PagerAdapter pagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager pager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppManager appMgr = AppManager.getInstance();

        // Without loaded app data there is no style or config, so control goes back to the main
        // activity and this one ends.
        if(!appMgr.appIsLoaded()) {
            this.startActivity(new Intent(this.getApplicationContext(), NorvelorMainActivity.class));
            this.finish();
        } else {
            setContentView(R.layout.setup_act);

            this.pageStyle = new StyleModel(this.app.getStyle(), false, new StyleModel[]{this.app.getDetailStyle(), this.app.getInstructionsStyle()});

            // Each page's index is pages.size() at the moment it is added, so indices match pager
            // positions with no gaps.
            List<Fragment> pages = new ArrayList<Fragment>();

            pages.add(BluetoothFragment.newInstance(pages.size(), BluetoothFragment.INTRO_1_FRAGMENT));
            // Bluetooth and location pages appear only when notifications exist; otherwise the
            // flow is the single intro page.
            if(AppManager.getInstance().hasNotifications()) {
                pages.add(BluetoothFragment.newInstance(pages.size(), BluetoothFragment.INTRO_2_FRAGMENT));
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // Devices without Bluetooth return a null adapter and never get the Bluetooth
                // page.
                if(mBluetoothAdapter!=null && !mBluetoothAdapter.isEnabled()) {
                    pages.add(BluetoothFragment.newInstance(pages.size(), BluetoothFragment.BLUETOOTH_FRAGMENT));
                }

                LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                // One location page covers both the GPS provider being off and missing
                // fine-location permission; it is skipped below API 23.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    pages.add(BluetoothFragment.newInstance(pages.size(), BluetoothFragment.LOCATION_FRAGMENT));
                }
            }

            // Create the adapter that will return a fragment for each setup page.
            this.pager = findViewById(R.id.page_slider);
            this.pagerAdapter = new PageSliderAdapter(getSupportFragmentManager(), pages);

            // Set up the ViewPager with the sections adapter.
            this.pager.setAdapter(this.pagerAdapter);

            this.applyStyles();
        }

    }

    /** Called when the user taps the appropriate "next" button */
    public void continueToNext(View view) {
        // Has no upper bound check; ViewPager clamps an index past the last page.
        int nextPage = this.pager.getCurrentItem()+1;
        this.pager.setCurrentItem(nextPage);
    }

    public void continueToHome(View view) {
        Intent navOut = new Intent(this.getApplicationContext(), HomeActivity.class);
        this.startActivity(navOut);
        this.finish();
    }

    public PagerAdapter getPagerAdapter() {
        return this.pagerAdapter;
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    private static class PageSliderAdapter extends FragmentPagerAdapter {
        /**
         * Holds the caller's list as given; FragmentPagerAdapter keeps every created page in
         * memory.
         */
        private List<Fragment> fragments = new ArrayList<Fragment>();

        public PageSliderAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }
    }
}
