/*
 * Hosts the app's main screen and routes the user between forum views. A picker selection calls
 * showView, which builds either a ForumRootFragment with a display mode or a
 * ForumConversationBoxFragment and swaps it into content_frame. shownView remembers the current
 * position, so repeated or restored selections do not rebuild the fragment. Topic and conversation
 * picks from the fragments arrive through the listener methods and open the matching forum page
 * with an ACTION_VIEW intent.
 */
package com.wellaren.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.termmetro.social.plus.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumRootFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import app.base.api.ForumClient;
import app.base.config.Constants;
import app.base.data.forum.ForumListItem;
import app.base.data.forum.ForumModule;
import app.base.helper.DisplayHelper;

/**
 * The launcher: a toolbar, a strip under it whose picker chooses the view (the forum list, a topic
 * list mode or the conversation box), and the ad banner placeholder.
 */
public class MainActivity extends AppCompatActivity implements ForumTopicFragment.OnForumSelectedListener,
        ForumConversationBoxFragment.OnConversationSelectedListener, AdapterView.OnItemSelectedListener {
    /**
     * Only one forum module is used, and its id goes into every fragment's arguments.
     */
    public static final long MODULE_ID = 1;
    /**
     * The picker's views in order: null is the forum list; the conversation box follows the modes.
     */
    public static final Constants.DisplayMode[] MODES = {null, Constants.DisplayMode.Subscribed, Constants.DisplayMode.Participated,
            Constants.DisplayMode.Unread, Constants.DisplayMode.Timeline, Constants.DisplayMode.StartedBy, Constants.DisplayMode.RepliedBy};
    public ApplicationContext appContext;
    public Spinner viewPicker;
    /**
     * -1 matches no picker position, so the first selection always shows a view.
     */
    public int shownView = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        appContext = (ApplicationContext) getApplicationContext();
        appContext.adManager.banner = findViewById(R.id.ad_banner);
        viewPicker = findViewById(R.id.view_picker);
        viewPicker.setAdapter(ArrayAdapter.createFromResource(this, R.array.views, android.R.layout.simple_spinner_dropdown_item));
        viewPicker.setOnItemSelectedListener(this);
        // On recreation the fragment manager has already restored the fragment. On a fresh start,
        // showView(0) sets shownView to 0 before the spinner reports its first selection, so that
        // report does not replace the fragment a second time.
        if (savedInstanceState == null) {
            showView(0);
        }
    }

    /**
     * The picker gets its selection back here; the view it shows was restored with the activity.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Recording the restored position keeps the spinner's next report of that position from
        // replacing the restored fragment.
        shownView = viewPicker.getSelectedItemPosition();
    }

    public void showView(int position) {
        shownView = position;
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", MODULE_ID);
        Fragment fragment;
        // With seven MODES entries, position 0 is the forum list, 3 is Unread, and 7 or more is
        // the conversation box. The picker's entries must follow this order.
        if (position < MODES.length) {
            fragment = new ForumRootFragment();
            if (MODES[position] != null) {
                ForumModule module = appContext.forumManager.getModule(MODULE_ID);
                args.putSerializable("ARG_DISPLAY_MODE", MODES[position]);
                // Only the mode views receive a user name and id. The user id is null when the
                // module has no signed-in session.
                args.putString("ARG_USER_NAME", appContext.credentialStore.getUserName(module));
                args.putString("ARG_USER_ID", module.isLoggedIn() ? String.valueOf(module.session.get("user_id")) : null);
            }
            // The conversation box turns the up arrow on; the forum views don't show it.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } else {
            fragment = new ForumConversationBoxFragment();
        }
        // Every fragment gets ARG_MODULE_ID. For the conversation box the top padding below is
        // dpToPx(50), which is 100 px at density 2.
        fragment.setArguments(args);
        // The forum screens leave room for the strip under the toolbar themselves; the
        // conversation box only for the toolbar.
        findViewById(R.id.content_frame).setPadding(0, position < MODES.length ? 0 : DisplayHelper.dpToPx(this, 50), 0, 0);
        // As primary navigation fragment, the forum screens' back stack takes the back key.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).setPrimaryNavigationFragment(fragment).commit();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Skipping the position already shown stops a repeated selection report from swapping in a
        // fresh fragment.
        if (position != shownView) {
            showView(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Up goes back to the forum list, the picker's first view.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Selecting position 0 goes through onItemSelected, which calls showView(0) unless the
            // forum list is already shown.
            viewPicker.setSelection(0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean isActionBarShown() {
        return getSupportActionBar().isShowing();
    }

    public void hideActionBar(View source) {
        getSupportActionBar().hide();
    }

    public void showActionBar(View source) {
        getSupportActionBar().show();
    }

    /**
     * Opens the page of the topic that the user picked (appContext's selected item).
     */
    public static void openTopic(Activity activity, long moduleId, String forumId, String topicId) {
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        // The title and announcement flag come from the selected item, which must be a
        // ForumListItem or the cast fails. The ids come from the caller.
        ForumListItem item = (ForumListItem) appContext.forumState.selectedItem;
        String url = ForumClient.buildTopicUrl(appContext.forumManager.getModule(moduleId), topicId, item.title, forumId, item.isAnnouncement);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        openTopic(this, moduleId, forumId, topicId);
    }

    @Override
    public void openConversation(Long forumModuleId, String id) {
        // Example: conversation id "15" opens the module's address with the path segments
        // "conversation" and "15" appended.
        Uri forumUrl = Uri.parse(appContext.forumManager.getModule(forumModuleId).url);
        startActivity(new Intent(Intent.ACTION_VIEW, forumUrl.buildUpon().appendPath("conversation").appendPath(id).build()));
    }

    /**
     * The conversation box starts the new-conversation screen from this activity, so its result
     * is handed on here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Only request code 8 is forwarded, and only while the conversation box is the fragment in
        // content_frame; any other result stops at super.
        if (requestCode == 8 && fragment instanceof ForumConversationBoxFragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
