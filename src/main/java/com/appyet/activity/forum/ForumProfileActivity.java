/*
 * Shows two topic lists for one user on one layout, in the ForumTopicsActivity host: the topics
 * they started and those they replied to. Both lists get the launching intent's extras, each with
 * its own display mode.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.placement.papers.hub.R;

import app.constants.enums.DisplayMode;

/** The topics that the user ARG_USER_NAME (ARG_USER_ID) started, and those they replied to. */
public class ForumProfileActivity extends ForumTopicsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("ARG_USER_NAME"));
        setContentView(R.layout.forum_profile);
        // After a recreation the fragment manager restores both lists itself, so they are added
        // only on the first creation.
        if (savedInstanceState == null) {
            addTopicList(R.id.profile_started, DisplayMode.StartedBy);
            addTopicList(R.id.profile_replied, DisplayMode.RepliedBy);
        }
    }
}
