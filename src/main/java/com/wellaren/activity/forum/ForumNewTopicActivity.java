/*
 * Posts a subject and body as a new topic through the forum manager, reusing the compose layout
 * with the recipients field hidden. A ForumComposeTask sends the topic, then closes the screen on
 * success or shows the error and keeps the text.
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
 * Posts a new topic to a forum (ARG_MODULE_ID, ARG_FORUM_ID).
 */
public class ForumNewTopicActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_compose);
        final ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        final long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        // The forum id is null when the extra is missing, and it is passed on unchanged.
        final String forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        final EditText subjectView = findViewById(R.id.subject);
        final EditText contentView = findViewById(R.id.content);
        findViewById(R.id.recipients).setVisibility(View.GONE);
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String subject = subjectView.getText().toString().trim();
                // Only the trimmed subject is required. The body is sent untrimmed and may be
                // empty.
                if (subject.isEmpty()) {
                    Toast.makeText(ForumNewTopicActivity.this, R.string.subject_required, Toast.LENGTH_LONG).show();
                    return;
                }
                new ForumComposeTask(ForumNewTopicActivity.this) {
                    @Override
                    public ForumClient.ActionResult send() throws Exception {
                        return appContext.forumManager.newTopic(moduleId, forumId, subject, contentView.getText().toString());
                    }
                }.execute();
            }
        });
    }
}
