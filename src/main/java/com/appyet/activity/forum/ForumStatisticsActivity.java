/*
 * Hosts the forum statistics fragment and hands it the module id from the launching intent. The
 * fragment is added only on first creation, because after a recreation the fragment manager
 * restores it.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.forum.account.ForumStatisticsFragment;

/** Hosts the statistics of the forum module given by ARG_MODULE_ID. */
public class ForumStatisticsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            ForumStatisticsFragment fragment = new ForumStatisticsFragment();
            Bundle args = new Bundle();
            // A missing extra becomes 0, which is passed on as if it were a module id.
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            fragment.setArguments(args);
            // Replace, into the root content view, leaves one statistics fragment even if the
            // container already holds another.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
