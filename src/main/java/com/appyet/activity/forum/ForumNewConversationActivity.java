/*
 * A three-field form that starts a private conversation, built on ForumFormActivity. The form is
 * described by hints(), and submit() receives the entered texts in that same order and passes them
 * to the forum service. onSubmitted closes the screen with a result the conversation list reloads
 * on.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.placement.papers.hub.R;

import app.core.api.ForumApi;

/** Starts a conversation; result 1 tells the conversation list to reload. */
public class ForumNewConversationActivity extends ForumFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.new_conversation);
    }

    @Override
    public int[] hints() {
        return new int[]{R.string.to, R.string.subject, R.string.message_body};
    }

    @Override
    public ForumApi.Result<?> submit(String[] values) throws Exception {
        // values follow the order of hints(): recipient, subject, body; changing one order without
        // the other sends the wrong text to each argument.
        return appContext.forumManager.newConversation(moduleId, values[0], values[1], values[2]);
    }

    @Override
    public void onSubmitted() {
        // RESULT_FIRST_USER is 1, the value the caller checks to reload.
        setResult(RESULT_FIRST_USER);
        finish();
    }
}
