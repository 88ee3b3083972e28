/*
 * Base host for forum topic lists. onCreate reads the application and the module id. Subclasses
 * then call addTopicList once per list, each fragment getting a copy of the intent's extras plus
 * its display mode. When a fragment reports a picked topic, the forum service builds the intent
 * that opens it.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;

import app.constants.enums.DisplayMode;
import app.forum.account.ForumTopicFragment;

/** Hosts topic lists of the forum ARG_MODULE_ID; a picked topic opens on the forum's site. */
public class ForumTopicsActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {

    /**
     * Public so subclasses and the fragments can reach the forum service and settings; set in
     * onCreate, so it is null before that.
     */
    public ApplicationContext appContext;
    public long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        // 0 when the intent carries no ARG_MODULE_ID.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
    }

    /** Adds a list of the mode, with this activity's extras as its arguments. */
    public void addTopicList(int containerId, DisplayMode mode) {
        ForumTopicFragment fragment = new ForumTopicFragment();
        // Copies the extras so that adding the display mode leaves the intent unchanged; one host
        // can then add several lists with different modes.
        Bundle args = new Bundle(getIntent().getExtras());
        args.putSerializable("ARG_DISPLAY_MODE", mode);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        // The moduleId here is the fragment's argument, which shadows the field of the same name.
        startActivity(appContext.forumManager.topicIntent(moduleId, forumId, topicId));
    }
}
