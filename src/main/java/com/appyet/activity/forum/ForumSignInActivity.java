/*
 * A sign-in form for a forum. The user name and password go to the forum service. Only after
 * success are they written to settings under the module's session state, so later starts can reuse
 * them.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;

import com.placement.papers.hub.R;

import app.core.api.ForumApi;
import app.core.data.model.ForumSessionState;
import app.service.ForumService;

/** Signs in to the forum of ARG_MODULE_ID; the user name and password are kept for the next start. */
public class ForumSignInActivity extends ForumFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sign_in);
        // Only the second field, the password, is masked.
        fields[1].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    public int[] hints() {
        return new int[]{R.string.user_name, R.string.password};
    }

    @Override
    public ForumApi.Result<?> submit(String[] values) throws Exception {
        // The state is read before signing in, so the credentials are saved under the state as it
        // was when submit began.
        ForumSessionState state = appContext.forumManager.getSessionState(moduleId);
        // signIn takes only the name and password; moduleId is used here just to pick the settings
        // state.
        ForumService.ActionResult result = appContext.forumManager.signIn(values[0], values[1]);
        // A failed attempt leaves the saved credentials untouched.
        if (result.success) {
            appContext.settings.setForumUserName(state, values[0]);
            appContext.settings.setForumPassword(state, values[1]);
        }
        // The service's result goes back unchanged, so the form sees the server's success or
        // failure.
        return result;
    }
}
