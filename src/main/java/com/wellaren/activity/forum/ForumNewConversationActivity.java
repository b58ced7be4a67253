/*
 * Reads recipients, subject and body from the shared compose layout and sends them through the
 * forum manager in a ForumComposeTask. That task closes the screen on success and shows the error
 * otherwise, so a failed send leaves everything typed in place.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.termmetro.social.plus.R;
import com.wellaren.context.ApplicationContext;

import app.base.api.ForumClient;

/**
 * Sends a new private conversation (ARG_MODULE_ID) to comma-separated recipients.
 */
public class ForumNewConversationActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_compose);
        final ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        // A missing extra yields module id 0, which is passed on unchanged.
        final long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        final EditText recipientsView = findViewById(R.id.recipients);
        final EditText subjectView = findViewById(R.id.subject);
        final EditText contentView = findViewById(R.id.content);
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String recipients = recipientsView.getText().toString().trim();
                final String subject = subjectView.getText().toString().trim();
                // Recipients and subject are trimmed, and both are required. The body is not
                // checked and may be empty.
                if (recipients.isEmpty() || subject.isEmpty()) {
                    Toast.makeText(ForumNewConversationActivity.this, R.string.recipients_required, Toast.LENGTH_LONG).show();
                    return;
                }
                new ForumComposeTask(ForumNewConversationActivity.this) {
                    @Override
                    public ForumClient.ActionResult send() throws Exception {
                        // The recipients go to newConversation as one trimmed string; no splitting
                        // at commas happens here. The body is sent as typed, without trimming.
                        return appContext.forumManager.newConversation(moduleId, recipients, subject, contentView.getText().toString());
                    }
                }.execute();
            }
        });
    }
}
