/*
 * Shows ConversationListFragment full screen and passes the activity's intent extras to it as its
 * arguments. A picked conversation opens as a view intent on a URL built by the forum manager. On
 * recreation the fragment manager has already restored the fragment, so it is looked up by
 * container instead of a second one being added.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.placement.papers.hub.R;

import app.forum.account.ConversationListFragment;

/** The conversations of the forum ARG_MODULE_ID; a picked one opens on the forum's site. */
public class ForumConversationActivity extends AppCompatActivity implements ConversationListFragment.OnConversationSelectedListener {

    public ConversationListFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.conversations);
        if (savedInstanceState == null) {
            fragment = new ConversationListFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        } else {
            // The fragment must exist here, because onActivityResult forwards to it without a null
            // check.
            fragment = (ConversationListFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    /** The list starts its screens from this activity; their results are its. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach this activity, and the fragment sees them only through this call.
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up simply closes the screen, with no parent activity involved.
        finish();
        return true;
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        // The URL goes to whatever app handles it, usually a browser.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appContext.forumManager.buildConversationUrl(moduleId, conversationId))));
    }
}
