/*
 * A three-field registration form: user name, password and email are sent to the forum service for
 * this module. Its result goes back to the form base unchanged.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;

import com.placement.papers.hub.R;

import app.core.api.ForumApi;

/** Creates a user on the forum of ARG_MODULE_ID. */
public class ForumSignUpActivity extends ForumFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sign_up);
        // Only the password is masked; the email field keeps the default text input.
        fields[1].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    public int[] hints() {
        return new int[]{R.string.user_name, R.string.password, R.string.email};
    }

    @Override
    public ForumApi.Result<?> submit(String[] values) throws Exception {
        // The order of values matches hints(): name, password, email.
        return appContext.forumManager.signUp(moduleId, values[0], values[1], values[2]);
    }
}
