/*
 * Edits the guest name and signature kept in local settings for one forum's session state.
 * onCreate fills the two form fields from the saved values, and submit writes them back. No
 * request reaches the forum server.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.placement.papers.hub.R;

import app.core.api.ForumApi;
import app.core.data.model.ForumSessionState;

/** The name and signature a guest posts under on the forum of ARG_MODULE_ID. */
public class ForumSettingsActivity extends ForumFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ForumSessionState state = appContext.forumManager.getSessionState(moduleId);
        // fields exist once super.onCreate returns, with one field per hint in hints() order: name
        // first, then signature.
        fields[0].setText(appContext.settings.getGuestName(state));
        fields[1].setText(appContext.settings.getGuestSignature(state));
    }

    @Override
    public int[] hints() {
        return new int[]{R.string.guest_name, R.string.signature};
    }

    @Override
    public ForumApi.Result<?> submit(String[] values) {
        // The state is fetched again rather than kept from onCreate, so the save goes to the
        // session state current at submit time.
        ForumSessionState state = appContext.forumManager.getSessionState(moduleId);
        appContext.settings.setGuestName(state, values[0]);
        appContext.settings.setGuestSignature(state, values[1]);
        // Nothing is sent to the server; a result built locally with success set lets the form
        // treat the save like any successful submit.
        ForumApi.Result<Object> saved = new ForumApi.Result<>();
        saved.success = true;
        return saved;
    }
}
