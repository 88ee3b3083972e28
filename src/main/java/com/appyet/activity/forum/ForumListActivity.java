/*
 * Base for forum screens that show a list of plain lines. A subclass names the server call in
 * method(). onCreate reads ARG_MODULE_ID (0 if absent), builds a ListView in code, and fetches the
 * lines through forumManager.getLines in the background. The fetch runs on every onCreate, so a
 * recreated activity fetches again.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.placement.papers.hub.R;

import java.util.List;

import app.core.api.ForumApi;
import app.core.common.BackgroundTask;
import app.core.util.ErrorLogger;

/** A list that the forum of ARG_MODULE_ID sends, one line a row; a failure shows the server's message. */
public abstract class ForumListActivity extends AppCompatActivity {

    public ApplicationContext appContext;
    public long moduleId;
    public ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        listView = new ListView(this);
        setContentView(listView);
        new BackgroundTask<Void, Void, ForumApi.Result<List<String>>>() {
            @Override
            public ForumApi.Result<List<String>> doInBackground(Void... params) {
                try {
                    // method() is called on the background thread, so it must not touch views.
                    return appContext.forumManager.getLines(moduleId, method());
                } catch (Exception ex) {
                    // An exception becomes null and ends as a toast with the standard message.
                    ErrorLogger.log(ex);
                    return null;
                }
            }

            @Override
            public void onPostExecute(ForumApi.Result<List<String>> result) {
                // A result that arrives while the activity is closing is dropped.
                if (isFinishing()) return;
                if (result != null && result.success) {
                    // Each string in the result's data becomes one row.
                    listView.setAdapter(new ArrayAdapter<>(ForumListActivity.this, android.R.layout.simple_list_item_1, result.data));
                } else {
                    // Only a null message falls back to the standard text; an empty one is shown
                    // as it is.
                    Toast.makeText(ForumListActivity.this, result != null && result.message != null ? result.message : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /** The server's call that sends the list. */
    public abstract String method();
}
