/*
 * Names the remote call that fills the inherited ForumListActivity screen with the inbox, and
 * titles that screen as the message list.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.placement.papers.hub.R;

/** The signed-in user's inbox: sender and subject of each message. */
public class ForumMessageActivity extends ForumListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so this title replaces whatever title the base class set.
        setTitle(R.string.messages);
    }

    @Override
    public String method() {
        return "get_inbox";
    }
}
