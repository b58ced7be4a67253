/*
 * Shows a paged list of forum topics for one forum module, in a display mode taken from the
 * fragment arguments: browsing one forum, subscribed, participated, unread, timeline, started or
 * replied by a user, or search. LoadTopicsTask fetches the next page in doInBackground, turns the
 * results into ForumListItem rows, and either creates ForumTopicAdapter or appends to it. The
 * fields page, moreAvailable and loading are shared by the task, the scroll listener and the
 * refresh paths, and together they decide when another page is requested. Swipe refresh, the
 * refresh menu item and a successful new-topic result each clear the adapter, set page back to -1
 * and start a fresh task. Taps open a topic through the host's OnForumSelectedListener or navigate
 * to a forum, and long presses offer subscribe and share. Scroll direction hides or shows the
 * floating button, the action bar and the ad banner.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.termmetro.social.plus.R;

import app.base.api.ForumClient;
import app.base.config.Constants;
import app.base.data.forum.ForumInfo;
import app.base.data.forum.ForumListItem;
import app.base.data.forum.ForumListItem.ItemType;
import app.base.data.forum.ForumModule;
import app.base.data.forum.TopicInfo;
import app.base.helper.ColorParser;
import app.base.helper.DateHelper;
import app.base.helper.DisplayHelper;
import app.base.helper.ErrorLogger;
import app.base.util.BackgroundTask;
import app.base.util.ColorHelper;
import app.base.util.MenuTintHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Acts as its own search listener, swipe-refresh listener and scroll callback target, so
 * setupSearchView, onViewCreated and onActivityCreated each register this instance rather than
 * separate objects.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    public void onScrollChanged(int pos, boolean moved, boolean dragging) {
    }

    public void onDownMotionEvent() {
    }

    /**
     * Called by ObservableListView when a touch gesture ends. An upward scroll state hides the
     * floating button, the action bar and the banner, and a downward one brings them back. The
     * isHidden and isActionBarShown checks keep repeated gestures in the same direction from
     * restarting the same animation. The button is touched only when showFab is set, which happens
     * for Browse mode.
     */
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (showFab && !floatActionButton.isHidden()) {
                floatActionButton.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN && showFab && floatActionButton.isHidden()) {
            floatActionButton.show(true);
        }
        // mainActivity stays null when the host is not MainActivity, for example
        // ForumSearchActivity, so the action bar and banner are left alone there.
        MainActivity activity = this.mainActivity;
        if (activity != null) {
            if (scrollState == ScrollState.UP) {
                if (activity.isActionBarShown()) {
                    this.mainActivity.hideActionBar(null);
                    this.appContext.adManager.hideBanner();
                }
            } else if (scrollState == ScrollState.DOWN && !activity.isActionBarShown()) {
                this.mainActivity.showActionBar(null);
                this.appContext.adManager.showBanner();
            }
        }
    }
    /**
     * Shown in place of the list when the adapter has no rows or the first load failed. The
     * visibility of the list and of this view is always switched as a pair.
     */
    public TextView emptyView;
    /**
     * Loading row at the bottom of the list. It is added in onActivityCreated while more pages may
     * exist and removed once moreAvailable becomes false.
     */
    public View footerView;
    public ObservableListView listView;
    /**
     * Task for the current or last page load. Null means no load has started yet;
     * onActivityCreated uses that to choose between starting the first load and rebinding the
     * adapter kept from an earlier view.
     */
    public LoadTopicsTask loadTask;
    public ApplicationContext appContext;
    public ForumTopicAdapter adapter;
    /**
     * Cleared when a page returns fewer than pageSize topics, and in the StartedBy and RepliedBy
     * modes, which fetch everything in one request. The refresh paths set it back to true.
     */
    public boolean moreAvailable = true;
    /**
     * True from onPreExecute until onPostExecute has handled the result. The scroll listener
     * checks it so a second page request cannot start while one is in flight.
     */
    public boolean loading = false;
    /**
     * Either 0 or 1, depending on whether the spacer header was added. ListView positions count
     * the header but adapter positions do not, so list positions are reduced by this before
     * adapter lookups.
     */
    public int headerCount;
    /**
     * Set only when the arguments carry ARG_FORUM_ID. It is used by the Browse mode query and
     * passed to the new-topic screen.
     */
    public String forumId;
    public OnForumSelectedListener listener;
    public long moduleId;
    /**
     * Index of the last page loaded, with -1 meaning none. The task requests page + 1, so a reset
     * to -1 makes the next load fetch page 0 and insert sticky topics and announcements again.
     */
    public int page = -1;
    /**
     * Page length sent to every paged query. A returned page shorter than this ends paging.
     */
    public int pageSize = 20;
    public ForumModule forumModule;
    public String userName;
    public String userId;
    public MenuItem searchMenuItem = null;
    /**
     * Chooses which forumManager query doInBackground runs, and whether the new-thread item and
     * the floating button appear.
     */
    public Constants.DisplayMode displayMode;
    public String searchQuery;
    public SearchView searchView;
    public View headerView;
    public MultiSwipeRefreshLayout swipeRefreshLayout;
    public MainActivity mainActivity;
    public FloatingActionButton floatActionButton;
    /**
     * Set to true in onCreateOptionsMenu only for Browse mode. onActivityCreated and the scroll
     * callback read it to decide whether the floating button is shown.
     */
    public boolean showFab = false;
    /**
     * Used by onRefresh to clear the swipe spinner after a fixed delay. It is bound to the looper
     * of the thread that constructs the fragment.
     */
    public final Handler handler = new Handler();

    /**
     * Completes the fade-out started by fadeOutProgress. A view-level animation without fill-after
     * restores the view's look when it ends, so setting the bar to GONE here keeps it from
     * reappearing at full opacity.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            this.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Loads one page for the current display mode. doInBackground fills the result fields, and
     * onPostExecute reads them on the UI side. The Boolean result is false only when an exception
     * was thrown. The success and errorMessage fields carry a server-side failure reported by the
     * StartedBy and RepliedBy queries.
     */
    public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
        /**
         * Starts as true. Only the StartedBy and RepliedBy branches can set it to false, from the
         * server result, and onPostExecute then takes the error-message path instead of the data
         * path.
         */
        public boolean success = true;
        public String errorMessage;
        /**
         * topics is filled by every mode branch. topTopics and announcements are fetched only for
         * page 0 in Browse mode, and only so they can be merged in above the regular topics.
         */
        public List<TopicInfo> announcements, topTopics, topics;
        /**
         * Filled only in Subscribed mode on page 0. These become forum rows placed above the topic
         * rows.
         */
        public List<ForumInfo> forums;

        public LoadTopicsTask() {
        }

        /**
         * Sets loading before any work so the scroll listener cannot start a parallel load. The
         * centre progress bar is shown only while the list is still empty; when pages are being
         * appended, the footer row shows the progress instead and the existing rows stay
         * uncovered.
         */
        @Override
        public void onPreExecute() {
            ForumTopicFragment.this.setLoading(true);
            if (ForumTopicFragment.this.getAdapter() == null || ForumTopicFragment.this.getAdapter().getCount() == 0) {
                ForumTopicFragment.this.showProgress();
            }
        }

        /**
         * Makes sure the module config is loaded and a session exists before querying, signing in
         * with the stored credentials if nobody is signed in. It then runs the query for the
         * display mode. Any exception is logged and false is returned; fields filled before the
         * failure keep their values.
         */
        @Override
        public Boolean doInBackground(Void... params) {

            try {
                // The page index after the last one loaded. For example, a page of -1 after a
                // reset gives a request for page 0.
                int page = ForumTopicFragment.this.getPage() + 1;
                // The config is loaded only while it is still null, so later pages reuse the one
                // fetched for the first page.
                if (ForumTopicFragment.this.getForumModule().config == null) {
                    ForumTopicFragment.this.appContext.forumManager.loadConfig(ForumTopicFragment.this.moduleId);
                }
                // A missing session is created once. Signing in is attempted only when
                // forumManager reports no signed-in user, using the user name and password the
                // credential store holds for this module.
                if (ForumTopicFragment.this.getForumModule().session == null) {
                    if (!ForumTopicFragment.this.appContext.forumManager.isSignedIn()) {
                        String user = ForumTopicFragment.this.appContext.credentialStore.getUserName(ForumTopicFragment.this.getForumModule());
                        String password = ForumTopicFragment.this.appContext.credentialStore.getPassword(ForumTopicFragment.this.getForumModule());
                        ForumTopicFragment.this.appContext.forumManager.signIn(user, password);
                    }
                    ForumTopicFragment.this.appContext.forumManager.initSession(ForumTopicFragment.this.moduleId);
                }
                // In Browse mode the first page also fetches the "TOP" and "ANN" lists for the
                // same forum and page. Regular topics use the empty filter on every page.
                if (ForumTopicFragment.this.getDisplayMode() == Constants.DisplayMode.Browse) {
                    if (page == 0) {
                        topTopics = ForumTopicFragment.this.appContext.forumManager.getTopics(ForumTopicFragment.this.moduleId, ForumTopicFragment.this.getForumId(), page, ForumTopicFragment.this.getPageSize(), "TOP");
                        announcements = ForumTopicFragment.this.appContext.forumManager.getTopics(ForumTopicFragment.this.moduleId, ForumTopicFragment.this.getForumId(), page, ForumTopicFragment.this.getPageSize(), "ANN");
                    }
                    topics = ForumTopicFragment.this.appContext.forumManager.getTopics(ForumTopicFragment.this.moduleId, ForumTopicFragment.this.getForumId(), page, ForumTopicFragment.this.getPageSize(), "");
                } else if (ForumTopicFragment.this.getDisplayMode() == Constants.DisplayMode.Subscribed) {
                    // Subscribed mode refreshes and reads the subscribed forum list only with page
                    // 0, so the forum rows appear once at the top and are not repeated on later
                    // pages.
                    topics = ForumTopicFragment.this.appContext.forumManager.getSubscribedTopics(ForumTopicFragment.this.moduleId, page, ForumTopicFragment.this.getPageSize());
                    if (page == 0) {
                        ForumTopicFragment.this.appContext.forumManager.refreshSubscribedForums(ForumTopicFragment.this.moduleId);
                        forums = ForumTopicFragment.this.appContext.forumManager.getSubscribedForums(ForumTopicFragment.this.moduleId);
                    }
                } else if (ForumTopicFragment.this.getDisplayMode() == Constants.DisplayMode.Participated) {
                    topics = ForumTopicFragment.this.appContext.forumManager.getParticipatedTopics(ForumTopicFragment.this.moduleId, page, ForumTopicFragment.this.getPageSize(), ForumTopicFragment.this.getUserName(), ForumTopicFragment.this.getUserId());
                } else if (ForumTopicFragment.this.getDisplayMode() == Constants.DisplayMode.Unread) {
                    topics = ForumTopicFragment.this.appContext.forumManager.getUnreadTopics(ForumTopicFragment.this.moduleId, page, ForumTopicFragment.this.getPageSize());
                } else if (ForumTopicFragment.this.getDisplayMode() == Constants.DisplayMode.Timeline) {
                    topics = ForumTopicFragment.this.appContext.forumManager.getTimelineTopics(ForumTopicFragment.this.moduleId, page, ForumTopicFragment.this.getPageSize());
                } else if (ForumTopicFragment.this.getDisplayMode() == Constants.DisplayMode.StartedBy) {
                    // A single unpaged request. The result supplies the topics together with the
                    // server's success flag and message. A null result leaves topics null, which
                    // onPostExecute treats as no data. Paging is switched off so the scroll
                    // listener never asks for more.
                    ForumClient.TopicListResult result = ForumTopicFragment.this.appContext.forumManager.getTopicsStartedBy(ForumTopicFragment.this.moduleId, ForumTopicFragment.this.getUserName(), ForumTopicFragment.this.getUserId());
                    if (result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    ForumTopicFragment.this.setMoreAvailable(false);
                } else if (ForumTopicFragment.this.getDisplayMode() == Constants.DisplayMode.RepliedBy) {
                    // Handled the same way as StartedBy, but with the topics the user replied to.
                    ForumClient.TopicListResult result = ForumTopicFragment.this.appContext.forumManager.getTopicsRepliedBy(ForumTopicFragment.this.moduleId, ForumTopicFragment.this.getUserName(), ForumTopicFragment.this.getUserId());
                    if (result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }

                    ForumTopicFragment.this.setMoreAvailable(false);
                } else if (ForumTopicFragment.this.getDisplayMode() == Constants.DisplayMode.Search) {
                    // Uses the query passed in ARG_SEARCH_QUERY, so a new search needs a new
                    // fragment with new arguments.
                    topics = ForumTopicFragment.this.appContext.forumManager.searchTopics(ForumTopicFragment.this.moduleId, page, ForumTopicFragment.this.getPageSize(), ForumTopicFragment.this.getSearchQuery());

                }
                // Also returned when the display mode matches no branch. topics then stays null,
                // and onPostExecute shows the empty view.
                return true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return false;
        }

        /**
         * Handles four cases: an exception shows a generic toast; no data shows the empty view;
         * data is merged into the adapter; and a server failure shows its message. Every path ends
         * with setLoading(false) and hideProgress so the next load can start. The isAdded check
         * skips all UI work once the fragment has been detached, because getString and getActivity
         * need an attached fragment.
         */
        @Override
        public void onPostExecute(Boolean result) {
            try {
                if (!ForumTopicFragment.this.isAdded()) {
                    return;
                }
                if (success) {
                    if (result == null || !result) {
                        // Reached when doInBackground threw. The list is hidden only when it has
                        // no rows yet, so a failed later page leaves the rows already loaded
                        // visible.
                        Toast.makeText(ForumTopicFragment.this.getActivity(), ForumTopicFragment.this.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                        if (ForumTopicFragment.this.getAdapter() == null || ForumTopicFragment.this.getAdapter().getCount() == 0) {
                            ForumTopicFragment.this.getListView().setVisibility(View.GONE);
                            ForumTopicFragment.this.getEmptyView().setVisibility(View.VISIBLE);
                        }
                        ForumTopicFragment.this.setLoading(false);
                        ForumTopicFragment.this.hideProgress();
                    } else if (topics == null && forums == null) {
                        if (ForumTopicFragment.this.getAdapter() == null || ForumTopicFragment.this.getAdapter().getCount() == 0) {
                            ForumTopicFragment.this.getListView().setVisibility(View.GONE);
                            ForumTopicFragment.this.getEmptyView().setVisibility(View.VISIBLE);
                        }
                        ForumTopicFragment.this.setLoading(false);
                        ForumTopicFragment.this.hideProgress();
                    } else {
                        // Incremented before the page-0 check, so getPage now names the page just
                        // loaded. For example, -1 becomes 0 for the first page.
                        ForumTopicFragment.this.incrementPage();
                        if (ForumTopicFragment.this.getPage() == 0) {
                            // Each sticky topic and then each announcement is inserted at index 0,
                            // so announcements end up above sticky topics and each group comes out
                            // in reverse server order. For example, top [A, B] and announcements
                            // [X, Y] give [Y, X, B, A, regular topics]. Deleted entries are
                            // skipped.
                            if (topTopics != null && topTopics.size() > 0) {
                                for (TopicInfo topTopic : topTopics) {
                                    if (!topTopic.isDeleted) {
                                        topTopic.isSticky = true;
                                        topics.add(0, topTopic);
                                    }
                                }
                            }
                            if (announcements != null && announcements.size() > 0) {
                                for (TopicInfo announcement : announcements) {
                                    if (!announcement.isDeleted) {
                                        announcement.isAnnouncement = true;
                                        topics.add(0, announcement);
                                    }
                                }
                            }
                        }
                        // Builds one flat list with forum rows first and topic rows after them.
                        // ForumTopicAdapter tells the two apart by their type.
                        List<ForumListItem> list = new ArrayList<ForumListItem>();
                        if (forums != null && forums.size() > 0) {
                            for (ForumInfo forumInfo : forums) {
                                ForumListItem forumItem = new ForumListItem();
                                forumItem.type = ItemType.Forum;
                                forumItem.forumId = forumInfo.id;
                                forumItem.forumName = forumInfo.name;
                                forumItem.hasNewPost = forumInfo.hasNewPost;
                                list.add(forumItem);
                            }
                        }
                        // Copies every field the row view and the context menu read, including the
                        // moderation flags, into a ForumListItem, so the adapter never holds
                        // TopicInfo objects.
                        for (TopicInfo topicInfo : topics) {
                            ForumListItem topicModel2 = new ForumListItem();
                            topicModel2.type = ItemType.Topic;
                            topicModel2.forumId = topicInfo.forumId;
                            topicModel2.topicId = topicInfo.id;
                            topicModel2.title = topicInfo.title;
                            topicModel2.isSticky = topicInfo.isSticky;
                            topicModel2.isAnnouncement = topicInfo.isAnnouncement;
                            topicModel2.isClosed = topicInfo.isClosed;
                            topicModel2.isDeleted = topicInfo.isDeleted;
                            topicModel2.replyCount = topicInfo.replyCount;
                            topicModel2.hasNewPost = topicInfo.hasNewPost;
                            topicModel2.viewCount = topicInfo.viewCount;
                            topicModel2.authorName = topicInfo.authorName;
                            topicModel2.authorDisplayName = topicInfo.authorDisplayName;
                            topicModel2.authorUserName = topicInfo.authorUserName;
                            topicModel2.likeCount = topicInfo.likeCount;
                            topicModel2.lastReplyTime = topicInfo.lastReplyTime;
                            topicModel2.postTime = topicInfo.postTime;
                            topicModel2.shortContent = topicInfo.shortContent;
                            topicModel2.iconUrl = topicInfo.iconUrl;
                            topicModel2.isSubscribed = topicInfo.isSubscribed;
                            topicModel2.canClose = topicInfo.canClose;
                            topicModel2.canDelete = topicInfo.canDelete;
                            topicModel2.canStick = topicInfo.canStick;
                            topicModel2.canMove = topicInfo.canMove;
                            topicModel2.canApprove = topicInfo.canApprove;
                            topicModel2.canRename = topicInfo.canRename;
                            topicModel2.isApproved = topicInfo.isApproved;
                            list.add(topicModel2);
                        }
                        // The first successful load creates the adapter, picking the card layout
                        // for the current theme. Later pages append with addAll. The adapter
                        // outlives the list view, so if the view was recreated and lost its
                        // adapter, it is bound again here.
                        if (ForumTopicFragment.this.getAdapter() == null) {
                            if (ForumTopicFragment.this.appContext.themeManager.isDarkTheme()) {
                                ForumTopicFragment.this.setAdapter(new ForumTopicAdapter(appContext, R.layout.forum_topic, list, R.layout.forum_topic_item_card_dark));
                            } else {
                                ForumTopicFragment.this.setAdapter(new ForumTopicAdapter(appContext, R.layout.forum_topic, list, R.layout.forum_topic_item_card_light));
                            }
                            ForumTopicFragment.this.getListView().setAdapter(adapter);
                        } else {
                            ForumTopicFragment.this.getAdapter().addAll(list);
                            if (ForumTopicFragment.this.getListView().getAdapter() == null) {
                                ForumTopicFragment.this.getListView().setAdapter(ForumTopicFragment.this.getAdapter());
                            }
                        }
                        // A short page ends paging. For example, 13 topics when 20 were asked for
                        // stops further loads. A full page of 20 keeps paging, and the next
                        // request then returns fewer, often 0, which stops it. On page 0 the size
                        // also counts the sticky and announcement rows inserted above, so 15
                        // topics plus 3 sticky give 18 and stop.
                        if (topics.size() < getPageSize()) {
                            ForumTopicFragment.this.setMoreAvailable(false);
                        }
                        if (!ForumTopicFragment.this.isMoreAvailable()) {
                            // Once no more pages are expected the loading footer is removed, so it
                            // no longer suggests another load.
                            ForumTopicFragment.this.getListView().removeFooterView(getFooterView());
                        }
                        if (ForumTopicFragment.this.getAdapter() == null || ForumTopicFragment.this.getAdapter().getCount() == 0) {
                            ForumTopicFragment.this.getListView().setVisibility(View.GONE);
                            ForumTopicFragment.this.getEmptyView().setVisibility(View.VISIBLE);
                        } else {
                            ForumTopicFragment.this.getListView().setVisibility(View.VISIBLE);
                            ForumTopicFragment.this.getEmptyView().setVisibility(View.GONE);
                        }

                        if (ForumTopicFragment.this.getPage() == 0) {
                            // After a fresh first page, this moves the list to the first row below
                            // the spacer header instead of keeping an old scroll offset.
                            ForumTopicFragment.this.getListView().setSelectionAfterHeaderView();
                        }
                        ForumTopicFragment.this.setLoading(false);
                        ForumTopicFragment.this.hideProgress();
                    }
                } else {
                    // Server-side failure from StartedBy or RepliedBy. The server's message is
                    // shown when there is one. The list or the empty view is then chosen by
                    // whether any rows exist.
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(ForumTopicFragment.this.appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    if (ForumTopicFragment.this.getAdapter() == null || ForumTopicFragment.this.getAdapter().getCount() <= 0) {
                        ForumTopicFragment.this.getEmptyView().setVisibility(View.VISIBLE);
                        ForumTopicFragment.this.getListView().setVisibility(View.GONE);
                    } else {
                        ForumTopicFragment.this.getEmptyView().setVisibility(View.GONE);
                        ForumTopicFragment.this.getListView().setVisibility(View.VISIBLE);
                    }
                    ForumTopicFragment.this.setLoading(false);
                    ForumTopicFragment.this.hideProgress();
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onProgressUpdate(Void... params) {
        }
    }
    /**
     * Subscribes or unsubscribes the topic at an adapter position, which has the header offset
     * already removed. The flag on the item is flipped before the request and set back in
     * onPostExecute when the request fails, so the row's icon tracks the requested state.
     */
    public class ToggleSubscribeTask extends BackgroundTask<Void, Void, ForumClient.ActionResult> {
        public int position;
        public ForumListItem topic;

        /**
         * position must be an adapter index. toggleSubscribe subtracts headerCount before
         * constructing the task.
         */
        public ToggleSubscribeTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            ForumTopicFragment.this.showProgress();
            try {
                // The item is read here, before doInBackground runs. Forum rows and missing items
                // cancel the task; an exception, such as a null adapter, is only logged.
                topic = ForumTopicFragment.this.getAdapter().getItem(position);
                if (topic == null || topic.type != ItemType.Topic)
                    this.cancel(false);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public ForumClient.ActionResult doInBackground(Void... params) {

            try {
                // Flips the flag before the network call, then sends the request that matches the
                // new state: unsubscribe if the topic was subscribed, subscribe otherwise. A
                // thrown exception returns null, which onPostExecute treats as a failure.
                if (topic.isSubscribed) {
                    topic.isSubscribed = false;
                    return ForumTopicFragment.this.appContext.forumManager.unsubscribeTopic(ForumTopicFragment.this.moduleId, topic.topicId);
                } else {
                    topic.isSubscribed = true;
                    return ForumTopicFragment.this.appContext.forumManager.subscribeTopic(ForumTopicFragment.this.moduleId, topic.topicId);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(ForumClient.ActionResult result) {
            // Once the fragment is detached, nothing is done, not even the rollback of the flag.
            if (!ForumTopicFragment.this.isAdded()) {
                return;
            }
            // The progress bar is faded out for both success and failure. The toast and the flag
            // rollback are added only on failure.
            ForumTopicFragment.this.hideProgress();
            if (result == null || !result.success) {
                // The request was not applied, so the flag flipped in doInBackground is set back
                // and the row's icon redrawn from it.
                topic.isSubscribed = !topic.isSubscribed;
                ForumTopicFragment.this.getAdapter().notifyDataSetChanged();
                // Prefers the server's message, and falls back to the generic error string when
                // the result is null or carries no message.
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(ForumTopicFragment.this.getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ForumTopicFragment.this.getActivity(), ForumTopicFragment.this.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The host activity must implement OnForumSelectedListener, because openTopicAt reports topic
     * taps through it. A host that does not implement it makes attach fail with a
     * ClassCastException.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnForumSelectedListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * setHasOptionsMenu makes the framework call onCreateOptionsMenu, which sets showFab and the
     * search view. The application object must be ApplicationContext, since every manager used
     * here is reached through it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        if (getActivity() instanceof MainActivity) {
            mainActivity = ((MainActivity) getActivity());
        }
        this.appContext = (ApplicationContext) this.getActivity().getApplicationContext();

    }

    /**
     * Reads the arguments, makes the module active, and sets up the header, floating button,
     * click, scroll and footer handling on the inflated view. It then either starts the first load
     * or rebinds the rows kept from an earlier view. Everything runs in one try block, so a
     * failure, for example from missing arguments, is logged and leaves the rest of the setup
     * undone.
     */
    public void onActivityCreated(@Nullable Bundle savedInstanceState)  {
        super.onActivityCreated(savedInstanceState);


        try {
            Bundle args = this.getArguments();
             // Bundle.getLong returns 0 when the key is missing, so a missing module id becomes
             // module 0 instead of an error.
             this.moduleId = args.getLong("ARG_MODULE_ID");
            this.userName = args.getString("ARG_USER_NAME");
            this.userId = args.getString("ARG_USER_ID");
            this.searchQuery = args.getString("ARG_SEARCH_QUERY");
            this.appContext.moduleManager.setActiveModule(moduleId);
            forumModule = this.appContext.forumManager.getModule(moduleId);

            // A missing display mode leaves this null. No branch in doInBackground then matches,
            // and the list ends up empty.
            this.displayMode = (Constants.DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");
            if (args.containsKey("ARG_FORUM_ID")) {
                this.forumId = args.getString("ARG_FORUM_ID");
            }

            View view = getView();
            this.emptyView = view.findViewById(R.id.empty);
            this.listView = view.findViewById(R.id.list);

            // Reset before the header is conditionally added, so the value always matches whether
            // the list has a header.
            this.headerCount = 0;

            // Spacer header so the first row is not hidden behind the action bar
            if (this.getActivity() instanceof ForumSearchActivity || this.getActivity() instanceof MainActivity) {
                this.headerCount = 1;

                // Extra space in dp below the action bar: 4 in ForumSearchActivity, 54 in
                // MainActivity. The header height is the action bar height in pixels plus this
                // margin converted by DisplayHelper.
                int topMargin = 4;
                if (this.getActivity() instanceof MainActivity) {
                    topMargin += 50;
                }
                headerView = new View(this.getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, this.getActionBarHeight() + DisplayHelper.dpToPx(this.appContext, topMargin)));
                headerView.setMinimumHeight(this.getActionBarHeight());
                // A clickable header handles taps itself, so a tap on the spacer is not reported
                // to the list as an item click for a position that has no row.
                headerView.setClickable(true);
                this.listView.addHeaderView(headerView);
            }
            // Routes gesture ends to onUpOrCancelMotionEvent, which drives the auto-hiding of the
            // action bar and the floating button.
            listView.setScrollViewCallbacks(this);

            floatActionButton = view.findViewById(R.id.float_action_button);
            try
            {
                // The theme config supplies the button colour as a string. The pressed colour is
                // the same colour darkened by 0.2. A colour that fails to parse is logged and the
                // button keeps its default colours.
                floatActionButton.setColorNormal(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor));
                floatActionButton.setColorPressed(ColorHelper.darken(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor), 0.2));
            } catch(Exception e) {
                ErrorLogger.log(e);
            }

            // At this point showFab reflects whatever onCreateOptionsMenu has set so far;
            // onCreateOptionsMenu sets it again when the menu is built.
            if (showFab) {
                floatActionButton.setVisibility(View.VISIBLE);
                floatActionButton.show(false);
            } else {
                floatActionButton.setVisibility(View.GONE);
                floatActionButton.hide(false);
            }

            // Guests are sent to the sign-in screen. Signed-in users open the new-topic screen
            // with request code 4, which onActivityResult uses to reload the list after a topic is
            // posted.
            floatActionButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    if (!getForumModule().isLoggedIn()) {
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", getForumId());
                        startActivityForResult(intent, 4);
                    }
                }
            });

            // Both views stay hidden until a load or the rebinding below decides which one to
            // show. Registering the list makes a long press open the context menu built in
            // onCreateContextMenu.
            this.listView.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.GONE);
            this.registerForContextMenu(this.listView);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            // The clicked row's type chooses between opening a forum and opening a topic.
            // getItemAtPosition counts the header, while the adapter does not. For example, with a
            // header, list position 3 is adapter index 2.
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ForumListItem item = (ForumListItem) parent.getItemAtPosition(position);
                    if (item.type == ItemType.Forum) {
                        ForumTopicFragment.this.openForum(position - ForumTopicFragment.this.getHeaderCount());
                    } else {
                        ForumTopicFragment.this.openTopicAt(position - ForumTopicFragment.this.getHeaderCount());
                    }
                }
            });


            // Loads the next page when the last row, which includes the footer, becomes visible.
            // It requires that more pages exist, that nothing is loading and that the previous
            // task exists and has finished. For example, with a header, 20 rows and the footer,
            // the total is 22, so a first visible item of 15 with 7 visible reaches 22 and starts
            // a load.
            this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (!ForumTopicFragment.this.isMoreAvailable() || visibleItemCount <= 0 || totalItemCount <= 0 || firstVisibleItem + visibleItemCount != totalItemCount || ForumTopicFragment.this.isLoading() || ForumTopicFragment.this.getLoadTask() == null || ForumTopicFragment.this.getLoadTask().getStatus() != BackgroundTask.Status.FINISHED) {
                        return;
                    }
                    ForumTopicFragment.this.setLoadTask(new LoadTopicsTask());
                    ForumTopicFragment.this.getLoadTask().execute();
                }
            });
            // Added as non-selectable so taps on the loading row are not reported as item clicks.
            // When paging had already ended before the view was recreated, no footer is added.
            if (ForumTopicFragment.this.isMoreAvailable()) {
                this.footerView = LayoutInflater.from(this.getActivity()).inflate(R.layout.footer_loading, listView, false);
                this.listView.addFooterView(footerView, null, false);
            }
            // A task that already exists means the view is being built again while the fragment
            // kept its fields, for example on returning from the back stack. Its adapter is
            // rebound with no network request. A task that is still running binds the adapter
            // itself in onPostExecute.
            if (ForumTopicFragment.this.getLoadTask() != null) {
                if (ForumTopicFragment.this.getLoadTask().getStatus() == BackgroundTask.Status.FINISHED) {
                    if (ForumTopicFragment.this.getAdapter() != null) {
                        if (ForumTopicFragment.this.getAdapter().getCount() > 0) {
                            this.listView.setAdapter(ForumTopicFragment.this.getAdapter());
                            this.listView.setVisibility(View.VISIBLE);
                            this.emptyView.setVisibility(View.GONE);
                        } else {
                            this.listView.setAdapter(ForumTopicFragment.this.getAdapter());
                            this.listView.setVisibility(View.GONE);
                            this.emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        this.listView.setAdapter(ForumTopicFragment.this.getAdapter());
                        this.listView.setVisibility(View.GONE);
                        this.emptyView.setVisibility(View.VISIBLE);
                    }

                }
            } else {
                // First creation: start loading page 0.
                this.loadTask = new LoadTopicsTask();
                loadTask.execute();
            }

        }catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    /**
     * Runs before onActivityCreated, so the swipe container is ready when loading starts.
     * appContext is already set in onCreate. The empty view is registered as swipeable too, so a
     * pull works even when the list is hidden.
     */
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);

        int swipeOffset = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int swipeOffsetEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // Action bar height plus 50dp, which is close to the spacer header in MainActivity, so the
        // refresh spinner appears below the bars instead of under them.
        int actionBarHeight = getActionBarHeight() + DisplayHelper.dpToPx(this.getContext(), 50);
        swipeRefreshLayout.setProgressViewOffset(false, swipeOffset + actionBarHeight, actionBarHeight + swipeOffsetEnd);
        swipeRefreshLayout.setSwipeableChildren(R.id.list, R.id.empty);
        if (appContext.themeManager.isDarkTheme()) {
            swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    /**
     * Resolves the actionBarSize attribute in pixels, returning -1 when it cannot be resolved. The
     * TypedArray is recycled because obtained style arrays are shared and must be returned once
     * read.
     */
    public int getActionBarHeight()
    {
        TypedValue tv = new TypedValue();
        int[] abSzAttrs = new int[] { R.attr.actionBarSize };
        TypedArray typedArray = getActivity().obtainStyledAttributes(tv.data, abSzAttrs);
        int actionBarSize = typedArray.getDimensionPixelSize(0, -1);
        typedArray.recycle();
        return actionBarSize;
    }

    public void onStart() {
        super.onStart();
    }

    /**
     * The menu position counts the header, so headerCount is subtracted before the adapter lookup.
     * Guests do not get the subscribe item. Any failure, for example on a header long press, is
     * logged and the menu may stay partly built.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ForumListItem item = this.adapter.getItem(info.position - this.headerCount);

            if (item.title != null) {
                menu.setHeaderTitle(item.title);
            }
            MenuInflater inflater = this.getActivity().getMenuInflater();
            inflater.inflate(R.menu.forum_topic_context_menu, menu);
            MenuItem subscribeMenu = menu.findItem(R.id.menu_toggle_subscribe);
            if (!this.forumModule.isLoggedIn()) {
                subscribeMenu.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Wires the activity's own search button in the app bar to expand the search menu item, and
     * shows that button only when the search mode setting is 2. Menu visibility is switched back
     * on each time the fragment resumes.
     */
    public void onResume() {
        super.onResume();
        this.appContext.screenTracker.trackScreen(Constants.ScreenType.FeedArticleView);
        TextView searchButton = this.getActivity().findViewById(R.id.app_bar_search);
        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });
            int searchMode = this.appContext.settings.getSearchMode();
            if (searchMode == 2) {
                searchButton.setVisibility(View.VISIBLE);
            } else {
                 searchButton.setVisibility(View.GONE);
            }
        }

        this.setMenuVisibility(true);
    }

    public void onPause() {
        super.onPause();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Inflates the options menu and then adjusts each item for the module, the host and the
     * display mode. The checks run inside a try block, so a missing item or view is logged and the
     * items after it keep their inflated state.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);

            int searchMode = this.appContext.settings.getSearchMode();
            // Whichever of the branches below runs sets the item's final visibility.
            if (searchMode == 1) {
                searchMenuItem.setVisible(true);
            }

            // Search needs a logged-in user or a module that allows guest search. The search view
            // itself is set up only under MainActivity; other hosts hide the item.
            if (!forumModule.isLoggedIn() && !forumModule.allowsGuestSearch()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    searchView = ((SearchView) this.searchMenuItem.getActionView());
                    setupSearchView();
                    this.searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            }

            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            MenuItem newThreadMenuItem = menu.findItem(R.id.menu_new_thread);
            if (displayMode == Constants.DisplayMode.Browse) {
                newThreadMenuItem.setVisible(true);
            } else {
                newThreadMenuItem.setVisible(false);
            }

            // Recomputed each time the menu is built: the floating button appears only in Browse
            // mode and is shown or hidden without animation.
            this.showFab = false;
            if (displayMode == Constants.DisplayMode.Browse) {
                showFab = true;
            }

            if (showFab) {
                floatActionButton.show(false);
            } else {
                floatActionButton.hide(false);
            }

            // Icons are tinted white when the configured action bar background parses to exactly
            // white, and grey600 for any other colour.
            if (ColorParser.parseColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuTintHelper.tint(appContext, refreshMenuItem, R.color.white);
                newThreadMenuItem.setIcon(R.drawable.pencil_outline);
                MenuTintHelper.tint(appContext, newThreadMenuItem, R.color.white);
                this.searchMenuItem.setIcon(R.drawable.magnify);
                MenuTintHelper.tint(appContext, this.searchMenuItem, R.color.white);
            }
            else {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuTintHelper.tint(appContext, refreshMenuItem, R.color.grey600);
                newThreadMenuItem.setIcon(R.drawable.pencil_outline);
                MenuTintHelper.tint(appContext, newThreadMenuItem, R.color.grey600);
                this.searchMenuItem.setIcon(R.drawable.magnify);
                MenuTintHelper.tint(appContext, this.searchMenuItem, R.color.grey600);
            }

            // This item exists in the options menu resource, but subscribing is offered only
            // through the row context menu.
            MenuItem subscribeMenu = menu.findItem(R.id.menu_toggle_subscribe);
            subscribeMenu.setVisible(false);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * New thread follows the same path as the floating button. Refresh runs only when no load is
     * in progress; it clears the cached subscribed topics in Subscribed mode, empties the adapter
     * and restarts from page -1 with paging enabled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_new_thread:
                if (!forumModule.isLoggedIn()) {
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    intent.putExtra("ARG_FORUM_ID", forumId);
                    startActivityForResult(intent, 4);
                }
                break;
            case R.id.menu_refresh:
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    if (this.getDisplayMode() == Constants.DisplayMode.Subscribed) {
                        appContext.forumManager.clearSubscribedTopics(moduleId);
                    }

                    if (this.getAdapter() != null) {
                        this.getAdapter().clear();
                        this.getAdapter().notifyDataSetChanged();
                        this.listView.setVisibility(View.GONE);
                        this.emptyView.setVisibility(View.GONE);
                    }
                    this.page = -1;
                    this.moreAvailable = true;
                    this.loadTask = new LoadTopicsTask();
                    this.loadTask.execute();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Re-enables refresh each time the menu is prepared.
     */
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_refresh);
        item.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses the searchable configuration of the host activity, when the search service exists, and
     * routes submit and close events to this fragment. Any failure is logged and the view keeps
     * its defaults.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(this.getString(R.string.search));

            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(this.getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Context item callbacks are delivered to every attached fragment, so a fragment that is not
     * visible to the user returns false and leaves the item to the one that is. The subscribe item
     * gets the raw list position, because toggleSubscribe also needs it to find the visible row.
     * Share gets the adapter index.
     */
    public boolean onContextItemSelected(MenuItem item) {
        if (!this.getUserVisibleHint())
            return false;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        try {
            if (item.getItemId() == R.id.menu_toggle_subscribe) {
                this.toggleSubscribe(info.position);
                return true;
            } else if (item.getItemId() == R.id.menu_share) {
                this.shareTopic(info.position - this.headerCount);
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                return true;
            }
        } catch (Exception ex) {
             ErrorLogger.log(ex);
        }

        return super.onContextItemSelected(item);
    }

    /**
     * position is a raw list position. It locates the visible child view, whose subscribe icon is
     * flipped at once. It is then reduced by headerCount to address the adapter item in
     * ToggleSubscribeTask. Exceptions and Errors are both logged rather than thrown.
     */
    public final void toggleSubscribe(int position) {
        try {
            ForumListItem topic = this.getAdapter().getItem(position - this.headerCount);
            if (topic.isSubscribed) {
                this.getChildViewAt(position).findViewById(R.id.subscribe_icon).setVisibility(View.GONE);
            } else {
                this.getChildViewAt(position).findViewById(R.id.subscribe_icon).setVisibility(View.VISIBLE);
            }
            ToggleSubscribeTask task = new ToggleSubscribeTask(position - this.headerCount);
            task.execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch(Error e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Takes an adapter index. Forum rows and missing items are ignored. The shared text is the
     * title, a blank line, then the topic URL built from the module and the topic fields.
     */
    public final void shareTopic(int position) {
        try {
            ForumListItem topic = this.getAdapter().getItem(position);
            if (topic == null) {
                return;
            } else if (topic.type != ItemType.Topic) {
                return;
            }
            String url = ForumClient.buildTopicUrl(this.forumModule, topic.topicId, topic.title, topic.forumId, topic.isAnnouncement);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, topic.title);
            intent.putExtra(Intent.EXTRA_TEXT, topic.title + "\n\n" + url);
            intent.setType("text/plain");
            this.startActivity(Intent.createChooser(intent, this.getString(R.string.share)));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch(Error e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Turns a list position into a child index by subtracting the first visible position; for
     * example, a first visible position of 10 and a position of 12 give child 2. It returns null
     * when the row is off screen and has no child view.
     */
    public final View getChildViewAt(int position) {
        try {
            if (position >= this.listView.getFirstVisiblePosition() && position <= this.listView.getLastVisiblePosition()) {
                return this.listView.getChildAt(position - this.listView.getFirstVisiblePosition());
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return null;
    }

    /**
     * Takes an adapter index. Passing "-1" as the current forum id lets navigateToForum decide
     * between the topic list and the forum browser by looking only at the forum's structure.
     */
    public final void openForum(int position) {
        try {
            ForumListItem forum = this.getAdapter().getItem(position);
            this.navigateToForum(this.moduleId, forum.forumId, "-1");
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Stores the tapped item in the shared forumState before notifying the host, so the screen the
     * host opens can read it. Forum rows are ignored.
     */
    public final void openTopicAt(int position) {
        try {
            ForumListItem topic = this.getAdapter().getItem(position);
            if (topic != null) {
                if (topic.type == ItemType.Topic) {
                    appContext.forumState.selectedItem = topic;
                    this.listener.onForumSelected(this.moduleId, topic.forumId, topic.topicId);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Skipped when the fragment has no view. Otherwise the bar fades out and HideProgressListener
     * sets it to GONE when the animation ends.
     */
    public final void fadeOutProgress() {
        try {
            if (this.getView() != null) {
                ProgressBar progressBar = this.getView().findViewById(R.id.progress);
                Animation animHide = AnimationUtils.loadAnimation(this.getActivity(), R.anim.fade_out_fast);
                animHide.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(animHide);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Needs the fragment's view; when there is none, the exception is logged.
     */
    public final void showProgress() {
        try {
            ProgressBar progressBar = this.getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Opens ForumSearchActivity with the module and the query, then collapses the search item.
     * Returning true marks the submit as handled, so SearchView does not also fire its own search
     * intent.
     */
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    /**
     * Returning false keeps SearchView's default handling while typing.
     */
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Returning false lets SearchView clear and iconify itself as usual.
     */
    public boolean onClose() {
        return false;
    }

    /**
     * Looks up the forum; an unknown id does nothing. A forum that is neither a category nor the
     * parent of another forum in the module opens a new ForumTopicFragment in Browse mode. Any
     * other forum opens ForumBrowseFragment. Both are pushed onto the parent fragment's child back
     * stack.
     */
    public void navigateToForum(Long moduleId, String rootForumId, final String currentForumId) {
        try {

            ForumModule module = this.appContext.forumManager.getModule(moduleId);

            ForumInfo root = this.appContext.forumManager.getForum(moduleId, rootForumId);
            if (root == null) {
                return;
            }

            boolean hasSubForum = false;

            // Categories skip the scan and always go to the browser. For other forums any entry
            // whose parentId equals this id marks it as having sub-forums.
            if (!root.isCategory) {
                for (ForumInfo subForum : module.forums) {
                    if (subForum.parentId.equals(rootForumId)) {
                        hasSubForum = true;
                        break;
                    }
                }
            } else {
                hasSubForum = false;
            }

            // Forums without sub-forums show their topics; others open the forum browser
            if (!root.isCategory && !hasSubForum || currentForumId == rootForumId) {
                Fragment fragment = new ForumTopicFragment();
                Bundle args = new Bundle();

                args.putString("ARG_FORUM_ID", rootForumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", Constants.DisplayMode.Browse);
                fragment.setArguments(args);

                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                transaction.addToBackStack("ForumTopicFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // commitAllowingStateLoss lets the transaction commit after the host has saved its
                // state instead of throwing; such a commit may be lost if that saved state is
                // restored.
                transaction.commitAllowingStateLoss();

            } else {
                Fragment fragment = new ForumBrowseFragment();
                Bundle args = new Bundle();
                // ForumBrowseFragment reads its arguments under the keys ForumId and ModuleId, not
                // the ARG_ keys used by this fragment.
                args.putString("ForumId", rootForumId);
                args.putLong("ModuleId", moduleId);

                fragment.setArguments(args);
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }



    boolean isMoreAvailable() {
        return this.moreAvailable;
    }

    void setMoreAvailable(boolean moreAvailable) {
        this.moreAvailable = moreAvailable;
    }

    boolean isLoading() {
        return this.loading;
    }

    void setLoading(boolean loading) {
        this.loading = loading;
    }

    LoadTopicsTask getLoadTask() {
        return this.loadTask;
    }

    void setLoadTask(LoadTopicsTask loadTask) {
        this.loadTask = loadTask;
    }

    MultiSwipeRefreshLayout getSwipeRefreshLayout() {
        return this.swipeRefreshLayout;
    }

    int getPage() {
        return this.page;
    }

    /**
     * Called by onPostExecute after a successful load; the refresh paths set page straight back to
     * -1 instead.
     */
    void incrementPage() {
        this.page++;
    }

    int getPageSize() {
        return this.pageSize;
    }

    String getUserName() {
        return this.userName;
    }

    String getUserId() {
        return this.userId;
    }

    String getSearchQuery() {
        return this.searchQuery;
    }

    ForumModule getForumModule() {
        return this.forumModule;
    }

    String getForumId() {
        return this.forumId;
    }

    /**
     * Fades the bar out instead of hiding it at once.
     */
    void hideProgress() {
        this.fadeOutProgress();
    }

    public ForumTopicAdapter getAdapter() {
        return this.adapter;
    }

    void setAdapter(ForumTopicAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Implemented by the host activity; it receives the module, forum and topic ids of the tapped
     * topic.
     */
    public interface OnForumSelectedListener {
        void onForumSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * The spinner is cleared after 1000 ms whether or not a load was started. A reload starts only
     * when no task is running, and then repeats the reset of the refresh menu item: subscribed
     * cache, adapter, page -1 and paging enabled.
     */
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ForumTopicFragment.this.getSwipeRefreshLayout().setRefreshing(false);
            }
        }, 1000);
        if (this.loadTask == null || this.loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
            if (this.getDisplayMode() == Constants.DisplayMode.Subscribed) {
                appContext.forumManager.clearSubscribedTopics(moduleId);
            }
            if (this.getAdapter() != null) {
                this.getAdapter().clear();
                this.getAdapter().notifyDataSetChanged();
                this.listView.setVisibility(View.GONE);
                this.emptyView.setVisibility(View.GONE);
            }
            this.page = -1;
            this.moreAvailable = true;
            this.loadTask = new LoadTopicsTask();
            this.loadTask.execute();
        }
    }

    /**
     * Request code 4 is used by both new-topic launches, and result code 1 means a topic was
     * posted. The list then reloads from page 0 so the new topic appears in its place.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 4 && resultCode == 1) {
            if (getAdapter() != null) {
                this.getAdapter().clear();
                this.getAdapter().notifyDataSetChanged();
                this.listView.setVisibility(View.GONE);
                this.emptyView.setVisibility(View.GONE);
            }
            page = -1;
            moreAvailable = true;
            loadTask = new LoadTopicsTask();
            this.loadTask.execute();
        }
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip the findViewById calls.
     * Forum rows fill only forumIcon and forumName; topic rows fill the rest.
     */
    public class ViewHolder {
        public ImageView forumIcon;

        public TextView forumName;

        public TextView title;
        public ImageView stickyIcon;
        public ImageView announceIcon;

        public TextView replyCount;
        public ImageView replyIcon;

        public ImageView breaker1;

        public TextView viewCount;
        public ImageView viewIcon;
        public ImageView closedIcon;

        public ImageView breaker2;

        public TextView shortContent;

        public TextView author;

        public SimpleDraweeView userIcon;

        public TextView time;
        public ImageView subscribeIcon;

        public TextView likeCount;
        public ImageView likeIcon;

        public ImageView breaker3;

        public RelativeLayout forumTitleLayout;

        public TextView forumTitle;
    }

    public Constants.DisplayMode getDisplayMode() {
        return this.displayMode;
    }

    int getHeaderCount() {
        return this.headerCount;
    }

    View getFooterView() {
        return this.footerView;
    }

    ObservableListView getListView() {
        return this.listView;
    }

    TextView getEmptyView() {
        return this.emptyView;
    }

    /**
     * Renders forum rows and topic cards in one list. It draws rows with its own layouts, with
     * getView filling the cached ViewHolder of each row. The fragment's add and clear calls change
     * its contents.
     */
    public class ForumTopicAdapter extends ArrayAdapter<ForumListItem> {
        public ApplicationContext appContext;
        public LayoutInflater inflater;
        public int layoutResId;

        /**
         * layoutResId is the topic card layout the fragment chose for the theme. The inflater
         * comes from the application context, so inflated rows use the application's resources.
         */
        public ForumTopicAdapter(Context context, int textViewResourceId, List<ForumListItem> objects, int layoutResId) {
            super(context, textViewResourceId, objects);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.layoutResId = layoutResId;
            this.inflater = (LayoutInflater) this.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * ListView needs every value from getItemViewType to lie between 0 and this count minus 1,
         * so the ItemType ordinals of the rows must be 0 or 1.
         */
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * getAdapter resolves to the fragment's adapter field, which holds this adapter once it is
         * bound. The view type is the ordinal of the row's ItemType, so recycled views are only
         * reused for rows of the same type.
         */
        public int getItemViewType(int position) {
            return getAdapter().getItem(position).type.ordinal();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View rowView = convertView;

            // Forum rows use the browse item layout for the theme. When the module tracks read
            // status, the user is logged in and the forum has no new posts, the name and icon are
            // drawn in the dimmer footer colour instead of the title colour.
            if (getItemViewType(position) == ItemType.Forum.ordinal()) {
                try {
                    if (convertView == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            rowView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            rowView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }

                        holder = new ViewHolder();
                        holder.forumIcon = rowView.findViewById(R.id.icon);
                        holder.forumName = rowView.findViewById(R.id.title);

                        rowView.setTag(holder);

                    } else {
                        rowView = convertView;
                        holder = (ViewHolder) rowView.getTag();
                    }

                    ForumListItem item = getAdapter().getItem(position);
                    holder.forumName.setText(item.forumName);

                    if (appContext.themeManager.isDarkTheme()) {
                        if (getForumModule().supportsReadStatus() && getForumModule().isLoggedIn() && !item.hasNewPost) {
                            holder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (getForumModule().supportsReadStatus() && getForumModule().isLoggedIn() && !item.hasNewPost) {
                            holder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            } else {
                ForumListItem item2;
                try {
                    if (convertView == null) {
                        // Topic rows inflate the card layout the fragment chose, and every child
                        // the binding code touches is looked up once here.
                        rowView = inflater.inflate(this.layoutResId, null, false);

                        holder = new ViewHolder();
                        holder.title = rowView.findViewById(R.id.topictitle);

                        holder.replyCount = rowView.findViewById(R.id.reply_num);
                        holder.replyIcon = rowView.findViewById(R.id.reply_icon);
                        holder.breaker1 = rowView.findViewById(R.id.breaker);
                        holder.likeCount = rowView.findViewById(R.id.like_num);
                        holder.likeIcon = rowView.findViewById(R.id.like_icon);
                        holder.breaker3 = rowView.findViewById(R.id.breaker3);
                        holder.viewCount = rowView.findViewById(R.id.view_num);
                        holder.viewIcon = rowView.findViewById(R.id.view_icon);
                        holder.breaker2 = rowView.findViewById(R.id.breaker2);
                        holder.subscribeIcon = rowView.findViewById(R.id.subscribe_icon);

                        holder.author = rowView.findViewById(R.id.topicauthor);
                        holder.shortContent = rowView.findViewById(R.id.shortcontent);
                        holder.time = rowView.findViewById(R.id.topictime);

                        holder.userIcon = rowView.findViewById(R.id.usericon);
                        holder.stickyIcon = rowView.findViewById(R.id.topic_sticky);
                        holder.announceIcon = rowView.findViewById(R.id.topic_ann);
                        holder.closedIcon = rowView.findViewById(R.id.close);
                        holder.forumTitleLayout = rowView.findViewById(R.id.forumtitle_lay);
                        holder.forumTitle = rowView.findViewById(R.id.forumtitle);
                        rowView.setTag(holder);
                    } else {
                        rowView = convertView;
                        holder = (ViewHolder) rowView.getTag();
                    }

                    item2 = getAdapter().getItem(position);
                    // The title is dimmed under the same rule as forum rows: read status
                    // supported, user logged in and no new posts.
                    if (appContext.themeManager.isDarkTheme()) {
                        if (getForumModule().supportsReadStatus() && getForumModule().isLoggedIn() && !item2.hasNewPost) {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (getForumModule().supportsReadStatus() && getForumModule().isLoggedIn() && !item2.hasNewPost) {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    // The strike-through flag is set or cleared on every bind, because a recycled
                    // view may still carry it from a deleted topic.
                    if (item2.isDeleted) {
                        holder.title.setPaintFlags(holder.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.title.setPaintFlags(holder.title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    holder.title.setText(item2.title);


                    if (appContext.themeManager.isDarkTheme()) {
                        holder.author.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.time.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.author.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.time.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // The author shown is the first non-null of authorName, authorDisplayName and
                    // authorUserName; when all three are null the text is set empty so no stale
                    // name from a recycled row remains.
                    String userName = item2.authorName;
                    if (userName == null) {
                        userName = item2.authorDisplayName;
                    }
                    if (userName == null) {
                        userName = item2.authorUserName;
                    }
                    if (userName == null) {
                        holder.author.setText("");
                    } else {
                        holder.author.setText(userName);
                    }

                    // View, reply and like counts appear only when greater than zero. The like
                    // breaker is tied to the like count here, while the other two breakers are
                    // decided further down.
                    if (item2.viewCount > 0) {
                        holder.viewCount.setText(String.valueOf(item2.viewCount));
                        holder.viewCount.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCount.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if (item2.replyCount > 0) {
                        holder.replyCount.setText(String.valueOf(item2.replyCount));
                        holder.replyCount.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCount.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    if (item2.likeCount > 0) {
                        holder.likeCount.setText(String.valueOf(item2.likeCount));
                        holder.likeCount.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCount.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }

                    // Uses the last reply time and falls back to the post time. A time on the
                    // current day is shown as a clock time, and any other day as a date, both in
                    // the device's default time zone.
                    Date time = item2.lastReplyTime;
                    if (time == null) {
                        time = item2.postTime;
                    }
                    if (time != null) {
                        holder.time.setVisibility(View.VISIBLE);
                        if (DateHelper.isSameDay(time, new Date())) {
                            holder.time.setText(DateHelper.formatTime(this.appContext, time, TimeZone.getDefault()));
                        } else {
                            holder.time.setText(DateHelper.formatDate(this.appContext, time, TimeZone.getDefault()));
                        }
                    } else {
                        // The time field stays visible even when it is empty, so it still counts
                        // in the separator tally below.
                        holder.time.setVisibility(View.VISIBLE);
                        holder.time.setText("");
                    }

                    if (item2.shortContent == null || item2.shortContent.length() <= 0) {
                        holder.shortContent.setVisibility(View.GONE);
                    } else {
                        holder.shortContent.setText(item2.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    }

                    // Rows without an icon URL get the theme's default avatar. Otherwise the
                    // SimpleDraweeView loads the parsed URI.
                    if (item2.iconUrl == null || item2.iconUrl.length() <= 0) {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                        }
                    } else {
                        Uri uri = Uri.parse(item2.iconUrl);
                        holder.userIcon.setImageURI(uri);
                    }

                    if (item2.isClosed) {
                        holder.closedIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closedIcon.setVisibility(View.GONE);
                    }
                    if (item2.isSticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }
                    if (item2.isAnnouncement) {
                        holder.announceIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.announceIcon.setVisibility(View.GONE);
                    }

                    // Separators are shown only between visible reply, view and time fields
                    holder.breaker1.setVisibility(View.GONE);
                    // Counts how many of replies, views and time are visible. For example, replies
                    // 5, views 0 and a time give a count of 2 without the replies-and-views pair,
                    // so only breaker2 shows. All three give both breakers. The time alone gives
                    // neither.
                    holder.breaker2.setVisibility(View.GONE);
                    int count = 0;
                    if (holder.replyCount.getVisibility() == View.VISIBLE) {
                        count++;
                    }
                    if (holder.viewCount.getVisibility() == View.VISIBLE) {
                        count++;
                    }

                    if (holder.time.getVisibility() == View.VISIBLE) {
                        count++;
                    }
                    if (count == 3) {
                        holder.breaker1.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    } else if (count == 2) {
                        if (holder.replyCount.getVisibility() == View.VISIBLE && holder.viewCount.getVisibility() == View.VISIBLE && holder.time.getVisibility() == View.GONE) {
                            holder.breaker1.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        } else {
                            holder.breaker1.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }
                    // Reads the same flag that ToggleSubscribeTask flips and restores, so
                    // notifyDataSetChanged after a failed toggle redraws the icon in its previous
                    // state.
                    if (item2.isSubscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }

                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
            return rowView;
        }
    }

}
