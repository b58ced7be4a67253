/*
 * Collects a user name and password and signs in through the forum manager in a SignInTask. The
 * credentials are kept only when the server reports success. The shared ForumComposeTask then
 * closes the screen with result 1 or shows the error.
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
 * Signs in to a forum module (ARG_MODULE_ID) and stores the credentials for later sessions.
 */
public class ForumSignInActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public EditText userNameView;
    public EditText passwordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        userNameView = findViewById(R.id.user_name);
        passwordView = findViewById(R.id.password);
        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userName = userNameView.getText().toString().trim();
                String password = passwordView.getText().toString();
                // The user name is trimmed but the password is taken exactly as typed. If either
                // is empty, a toast shows and no request is made.
                if (userName.isEmpty() || password.isEmpty()) {
                    Toast.makeText(ForumSignInActivity.this, R.string.sign_in_fields_required, Toast.LENGTH_LONG).show();
                } else {
                    new SignInTask(userName, password).execute();
                }
            }
        });
    }

    public class SignInTask extends ForumComposeTask {
        public final String userName;
        public final String password;

        public SignInTask(String userName, String password) {
            super(ForumSignInActivity.this);
            this.userName = userName;
            this.password = password;
        }

        @Override
        public ForumClient.ActionResult send() throws Exception {
            // The module must be made active first, because signIn takes no module id.
            appContext.moduleManager.setActiveModule(moduleId);
            return appContext.forumManager.signIn(userName, password);
        }

        @Override
        public void onPostExecute(ForumClient.ActionResult result) {
            if (result != null && result.success) {
                // Credentials are stored before super.onPostExecute, which finishes the activity
                // on success. A failed or thrown sign-in stores nothing.
                appContext.credentialStore.store(appContext.forumManager.getModule(moduleId), userName, password);
            }
            super.onPostExecute(result);
        }
    }
}
