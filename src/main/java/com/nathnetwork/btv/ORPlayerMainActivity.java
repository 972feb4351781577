/*
 * Hosts the search screen: on a fresh start it adds a SearchFragment as the activity's whole
 * content, and it holds the static scrollIdle flag that the search rows update.
 */
package com.nathnetwork.btv;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.search.SearchFragment;

public class ORPlayerMainActivity extends FragmentActivity {
    // True while no result row is scrolling; the search rows set it.
    public static boolean scrollIdle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A re-created activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SearchFragment()).commit();
        }
    }
}
