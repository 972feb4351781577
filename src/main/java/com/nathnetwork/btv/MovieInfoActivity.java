/*
 * Screen that only shows the "name" extra of its starting intent as its title.
 */
package com.nathnetwork.btv;

import android.app.Activity;
import android.os.Bundle;

public class MovieInfoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("name"));
    }
}
