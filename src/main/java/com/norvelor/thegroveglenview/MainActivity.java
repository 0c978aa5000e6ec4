/*
 * Adds no behavior of its own: onCreate only calls the superclass, so all startup behavior comes
 * from NorvelorMainActivity.
 */
package com.norvelor.thegroveglenview;

import android.os.Bundle;

import com.norvelor.encuratecore.NorvelorMainActivity;

public class MainActivity extends NorvelorMainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

}
