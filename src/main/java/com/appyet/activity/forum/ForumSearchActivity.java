/*
 * Shows the search results for a query as a single topic list that fills the whole screen, titled
 * with the query text.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import app.constants.enums.DisplayMode;

/** The topics of the forum ARG_MODULE_ID that match ARG_SEARCH_QUERY. */
public class ForumSearchActivity extends ForumTopicsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
        if (savedInstanceState == null) {
            // No layout is set, so the list goes into the activity's root content view.
            addTopicList(android.R.id.content, DisplayMode.Search);
        }
    }
}
