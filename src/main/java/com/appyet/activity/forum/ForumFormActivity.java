/*
 * Base for simple forum forms: a subclass supplies the hints and the submit call. onCreate reads
 * ARG_MODULE_ID (0 if absent), shows one field per hint and hides the rest. The button starts a
 * SubmitTask, which copies the field texts on the UI thread and calls submit in the background. On
 * success it calls onSubmitted; otherwise it shows the server's message or a standard error.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.placement.papers.hub.R;

import app.core.api.ForumApi;
import app.core.common.BackgroundTask;
import app.core.util.ErrorLogger;

/**
 * A plain form of the forum screens: up to three fields and a button that sends them to the
 * forum; success sets the result and closes, failure shows the server's message.
 */
public abstract class ForumFormActivity extends AppCompatActivity {

    public ApplicationContext appContext;
    public long moduleId;
    public EditText[] fields;
    public TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_form);
        fields = new EditText[]{findViewById(R.id.form_field1), findViewById(R.id.form_field2), findViewById(R.id.form_field3)};
        message = findViewById(R.id.form_message);
        // Only the first three hints are used. With two hints, the third field is hidden.
        int[] hints = hints();
        for (int i = 0; i < fields.length; i++) {
            if (i < hints.length) {
                fields[i].setHint(hints[i]);
            } else {
                fields[i].setVisibility(View.GONE);
            }
        }
        findViewById(R.id.form_submit).setOnClickListener(v -> new SubmitTask().execute());
    }

    /** The hints of the fields shown, as string resources. */
    public abstract int[] hints();

    /** Sends the values to the forum, in the background. */
    public abstract ForumApi.Result<?> submit(String[] values) throws Exception;

    /**
     * Subclasses can override this to act differently after a successful send.
     */
    public void onSubmitted() {
        setResult(RESULT_OK);
        finish();
    }

    public class SubmitTask extends BackgroundTask<Void, Void, ForumApi.Result<?>> {
        /**
         * Always holds three values, one per field, hidden fields included.
         */
        public String[] values = new String[fields.length];

        @Override
        public void onPreExecute() {
            // The texts are read here because the views may only be touched on the UI thread.
            for (int i = 0; i < fields.length; i++) {
                values[i] = fields[i].getText().toString();
            }
            // Clears the last error before the new attempt.
            message.setText(null);
        }

        @Override
        public ForumApi.Result<?> doInBackground(Void... params) {
            try {
                return submit(values);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumApi.Result<?> result) {
            // A result that arrives while the activity is closing is dropped.
            if (isFinishing()) return;
            if (result != null && result.success) {
                onSubmitted();
            } else {
                // A null or empty server message falls back to the standard error text.
                message.setText(result != null && !TextUtils.isEmpty(result.message) ? result.message : getString(R.string.standard_error_message));
            }
        }
    }
}
