/*
 * A two-field form that opens a new topic. The forum it goes to is taken from the launching
 * intent, not from a field. On success it closes with RESULT_FIRST_USER so the calling list
 * reloads.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.placement.papers.hub.R;

import app.core.api.ForumApi;

/** Starts a topic in the forum ARG_FORUM_ID; RESULT_FIRST_USER tells the list to reload. */
public class ForumNewTopicActivity extends ForumFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.new_topic);
    }

    @Override
    public int[] hints() {
        return new int[]{R.string.subject, R.string.message_body};
    }

    @Override
    public ForumApi.Result<?> submit(String[] values) throws Exception {
        // values[0] is the subject and values[1] the body, matching hints(); getStringExtra gives
        // null when the caller left out ARG_FORUM_ID.
        return appContext.forumManager.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), values[0], values[1]);
    }

    @Override
    public void onSubmitted() {
        setResult(RESULT_FIRST_USER);
        finish();
    }
}
