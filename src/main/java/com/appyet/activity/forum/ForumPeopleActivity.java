/*
 * Lists the members online by giving the inherited list screen the name of its remote call, and
 * titles that screen.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.placement.papers.hub.R;

/** The members online. */
public class ForumPeopleActivity extends ForumListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.people);
    }

    @Override
    public String method() {
        return "get_online_users";
    }
}
