/*
 * Checks the forum topic list fragment inside MainActivity against the local forum server. It
 * covers ordering and row markers, paging while scrolling, empty and error states, and the
 * picker's views. It also covers tapping and long-pressing topics, refreshing, read styling, and
 * hiding the toolbar, button and banner on scroll. Each test reaches the fragment through browse,
 * startMain and pick from the base class, then reads the adapter or the laid-out rows. drag,
 * longPress and chooseMenuItem add gestures and dialog handling; menu entries are found by title,
 * so their order in the dialog does not matter.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.termmetro.social.plus.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.base.api.ForumClient;
import app.base.config.Constants;
import app.base.data.forum.ForumListItem;
import forumserver.ForumServer;

public class ForumTopicFragmentTest extends ForumTestCase {
    @Test
    public void browsingAForumListsAnnouncementsAndStickyTopicsFirstWithoutDeletedOnes() {
        ForumTopicFragment fragment = topics(browse("Community", "General Chat"));
        // The whole order is fixed here, so any change in how the fragment sorts or filters topics
        // breaks this list.
        assertEquals(Arrays.asList("Forum rules", "Welcome, introduce yourself", "Frequently asked questions", "Favourite tea?", "Spam post", "Weekend plans"),
                rowTexts(fragment.listView, R.id.topictitle));
        View tea = row(fragment.listView, R.id.topictitle, "Favourite tea?");
        // Each marker is a separate view in the row and is checked on its own; "Forum rules" shows
        // topic_ann but not topic_sticky.
        assertEquals("2", ((android.widget.TextView) tea.findViewById(R.id.reply_num)).getText().toString());
        assertEquals(View.VISIBLE, tea.findViewById(R.id.breaker).getVisibility());
        assertEquals(View.GONE, row(fragment.listView, R.id.topictitle, "Forum rules").findViewById(R.id.topic_sticky).getVisibility());
        assertEquals(View.VISIBLE, row(fragment.listView, R.id.topictitle, "Forum rules").findViewById(R.id.topic_ann).getVisibility());
        assertEquals(View.VISIBLE, row(fragment.listView, R.id.topictitle, "Weekend plans").findViewById(R.id.close).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageAndAShortPageEndsPaging() {
        ForumTopicFragment fragment = topics(browse("Off Topic"));
        // The first load holds 20 rows with more expected. The scroll adds 5, after which
        // moreAvailable is false and the footer is gone.
        assertEquals(20, fragment.adapter.getCount());
        assertTrue(fragment.moreAvailable);
        scrollToEnd(fragment.listView);
        assertEquals(25, fragment.adapter.getCount());
        assertFalse(fragment.moreAvailable);
        assertEquals(0, fragment.listView.getFooterViewsCount());
    }

    @Test
    public void aFailingLaterPageKeepsTheListAndTheNextScrollAsksAgain() throws Exception {
        MainActivity activity = browse("Off Topic");
        ForumTopicFragment fragment = topics(activity);
        // With the server stopped, the next page request fails: the toast appears and the list
        // keeps its rows and stays visible.
        server.stop();
        scrollToEnd(fragment.listView);
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, fragment.listView.getVisibility());
        // Tapping the last row, which is no topic here, must start no activity.
        tap(fragment.listView, fragment.listView.getCount() - 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        server = new ForumServer(0);
        server.start();
        // The new server listens on another port, so the module's cached client is replaced. The
        // fragment keeps its state, and the next scroll asks for the page again, reaching 25 rows.
        app.forumManager.clients.put(MainActivity.MODULE_ID, new ForumClient(server.getUrl()));
        scrollToEnd(fragment.listView);
        assertEquals(25, fragment.adapter.getCount());
    }

    @Test
    public void refreshingAfterPagingEndedPagesAgain() {
        MainActivity activity = browse("Off Topic");
        scrollToEnd(topics(activity).listView);
        // Refresh drops back to the first 20 rows and turns paging on again, so the next scroll
        // loads the last 5 once more.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        idle();
        assertEquals(20, topics(activity).adapter.getCount());
        scrollToEnd(topics(activity).listView);
        assertEquals(25, topics(activity).adapter.getCount());
    }

    @Test
    public void anEmptyForumShowsTheEmptyText() {
        ForumTopicFragment fragment = topics(browse("Staff Room"));
        assertEquals(View.VISIBLE, fragment.emptyView.getVisibility());
        assertEquals(View.GONE, fragment.listView.getVisibility());
    }

    @Test
    public void aFailingServerShowsTheStandardErrorAndTheEmptyView() {
        MainActivity activity = startMain();
        // The server is stopped only after the top-level forums have loaded, so the failure hits
        // the topic load that the tap starts.
        server.stop();
        tapRow(activity.findViewById(R.id.list), R.id.title, "Off Topic");
        ForumTopicFragment fragment = topics(activity);
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, fragment.emptyView.getVisibility());
    }

    @Test
    public void eachViewOfThePickerListsItsTopicsForTheSignedInUser() {
        storeCredentials("alice", "wonderland");
        MainActivity activity = startMain();
        // Rows expected for picker views 1 to 6, only the first five items of each. Forum items
        // are compared by forumName and topic items by title.
        String[][] expected = {
                {"Help Desk", "Favourite tea?", "How do I change my avatar?"},
                {"Favourite tea?", "How do I change my avatar?", "Welcome, introduce yourself", "Forum rules", "Old rules"},
                {"How do I change my avatar?", "Spam post", "Weekend plans", "Best 8-bit soundtrack", "Frequently asked questions"},
                {"Favourite tea?", "How do I change my avatar?", "Spam post", "Weekend plans", "Best 8-bit soundtrack"},
                {"Welcome, introduce yourself", "Forum rules", "Old rules"},
                {"Favourite tea?", "How do I change my avatar?"}};
        // View 0, the forum list, is not checked here.
        for (int view = 1; view <= expected.length; view++) {
            pick(activity, view);
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < Math.min(5, topics(activity).adapter.getCount()); i++) {
                ForumListItem item = topics(activity).adapter.getItem(i);
                titles.add(item.type == ForumListItem.ItemType.Forum ? item.forumName : item.title);
            }
            assertEquals(Arrays.asList(expected[view - 1]), titles);
        }
    }

    @Test
    public void aGuestsStartedByViewShowsTheServersMessage() {
        // As a guest, view 5 gets an error from the server, whose text is shown unchanged.
        pick(startMain(), 5);
        assertEquals("No such user.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingATopicOpensItsPageAndSelectsIt() {
        MainActivity activity = browse("Community", "General Chat");
        tapRow(topics(activity).listView, R.id.topictitle, "Favourite tea?");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The topic opens as an ACTION_VIEW intent on the server's topic URL, and the tapped item
        // is also kept in forumState.selectedItem.
        assertEquals(server.getUrl() + "topic/13?forum=2&title=Favourite%20tea%3F", page.getDataString());
        assertEquals("Favourite tea?", ((ForumListItem) app.forumState.selectedItem).title);
    }

    @Test
    public void tappingASubscribedForumShowsItsTopicsAndBackReturns() {
        storeCredentials("alice", "wonderland");
        MainActivity activity = startMain();
        // View 1 lists the forum Help Desk above topics; it is matched through R.id.title, not
        // R.id.topictitle.
        pick(activity, 1);
        tapRow(topics(activity).listView, R.id.title, "Help Desk");
        assertEquals(Arrays.asList("How do I change my avatar?"), rowTexts(topics(activity).listView, R.id.topictitle));
        // Back leaves the forum's topics and returns to the Subscribed view.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(Constants.DisplayMode.Subscribed, topics(activity).displayMode);
    }

    @Test
    public void longPressingATopicOffersItsMenuToSubscribeAndShare() {
        storeCredentials("alice", "wonderland");
        MainActivity activity = browse("Community", "General Chat");
        ListView list = topics(activity).listView;
        AlertDialog menu = longPress(list, "Weekend plans");
        assertEquals("Weekend plans", shadowOf(menu).getTitle().toString());
        // Subscribing updates both the row's subscribe_icon and alice's record on the server,
        // where topic 14 is "Weekend plans".
        chooseMenuItem(menu, app.getString(R.string.toggle_subscribe));
        assertEquals(View.VISIBLE, row(list, R.id.topictitle, "Weekend plans").findViewById(R.id.subscribe_icon).getVisibility());
        assertTrue(server.users.get("alice").subscribedTopics.contains("14"));
        chooseMenuItem(longPress(list, "Weekend plans"), app.getString(R.string.share));
        // Share starts a chooser. The intent it wraps under EXTRA_INTENT carries the title, a
        // blank line and the topic URL as its text.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Weekend plans\n\n" + server.getUrl() + "topic/14?forum=2&title=Weekend%20plans", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aSubscribeAnsweredAfterLeavingTheForumIsDropped() {
        storeCredentials("alice", "wonderland");
        ForumTopicFragment fragment = topics(browse("Community", "General Chat"));
        AlertDialog menu = longPress(fragment.listView, "Weekend plans");
        // With the server down the subscribe request fails, and the back stack is popped before
        // any idle, so the answer is handled after the fragment has left. The test passes when
        // that late answer throws nothing and the fragment stays detached.
        server.stop();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getTitle().equals(app.getString(R.string.toggle_subscribe))) {
                items.performItemClick(null, i, i);
            }
        }
        fragment.getParentFragmentManager().popBackStackImmediate();
        idle();
        assertFalse(fragment.isAdded());
    }

    @Test
    public void aGuestGetsNoSubscribeItem() {
        AlertDialog menu = longPress(topics(browse("Community", "General Chat")).listView, "Weekend plans");
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            // Every entry is checked, so the subscribe item must be absent, not merely elsewhere
            // in the list.
            assertNotEquals(app.getString(R.string.toggle_subscribe), ((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle());
        }
    }

    @Test
    public void refreshingReloadsFromTheFirstPage() {
        MainActivity activity = browse("Community", "General Chat");
        // The server gains a topic titled "Fresh news", stamped with the current time. After
        // refresh it sits at index 3, behind the three leading topics, and the count rises from 6
        // to 7.
        server.load(new String[]{"topic", "40", "2", "", "", "0", "0", "bob", "0", "Fresh news", "Just in."}, System.currentTimeMillis());
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        idle();
        assertEquals("Fresh news", topics(activity).adapter.getItem(3).title);
        assertEquals(7, topics(activity).adapter.getCount());
    }

    @Test
    public void pullingInTheSubscribedViewClearsTheHeldSubscribedTopicsFirst() {
        storeCredentials("alice", "wonderland");
        MainActivity activity = startMain();
        pick(activity, 1);
        server.load(new String[]{"subscribe", "alice", "14"}, 0);
        // onRefresh is called directly, as a pull would. The list must then hold each subscribed
        // topic once, with "Weekend plans" third and nothing repeated from the first load.
        topics(activity).onRefresh();
        idle();
        assertEquals(Arrays.asList("Favourite tea?", "How do I change my avatar?", "Weekend plans"), rowTexts(topics(activity).listView, R.id.topictitle));
    }

    @Test
    public void readTopicsAreMutedForASignedInUserOnly() {
        storeCredentials("alice", "wonderland");
        ListView list = topics(browse("Community", "General Chat")).listView;
        // For a signed-in user "Forum rules" is drawn in the footer colour, while "Spam post"
        // keeps the title colour.
        assertEquals(app.getColor(R.color.theme_light_footer), ((TextView) row(list, R.id.topictitle, "Forum rules").findViewById(R.id.topictitle)).getCurrentTextColor());
        assertEquals(app.getColor(R.color.theme_light_title), ((TextView) row(list, R.id.topictitle, "Spam post").findViewById(R.id.topictitle)).getCurrentTextColor());
        // Clearing the stored credentials and the manager's cached modules and clients makes the
        // next browse run as a guest. For a guest the same row keeps the title colour.
        app.credentialStore.preferences.edit().clear().commit();
        app.forumManager.modules.clear();
        app.forumManager.clients.clear();
        list = topics(browse("Community", "General Chat")).listView;
        assertEquals(app.getColor(R.color.theme_light_title), ((TextView) row(list, R.id.topictitle, "Forum rules").findViewById(R.id.topictitle)).getCurrentTextColor());
    }

    @Test
    public void scrollingUpHidesTheButtonTheActionBarAndTheBannerAndScrollingDownShowsThem() {
        MainActivity activity = browse("Off Topic");
        ForumTopicFragment fragment = topics(activity);
        assertEquals(View.VISIBLE, fragment.floatActionButton.getVisibility());
        // Dragging the finger up by 1000 pixels hides the action button, the action bar and the ad
        // banner, and leaves the list scrolled away from its top.
        drag(fragment.listView, 1400, 400);
        assertTrue(fragment.floatActionButton.isHidden());
        assertFalse(activity.isActionBarShown());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_banner).getVisibility());
        assertTrue(fragment.swipeRefreshLayout.canChildScrollUp());
        // Dragging back down by the same distance shows all three again.
        drag(fragment.listView, 400, 1400);
        assertFalse(fragment.floatActionButton.isHidden());
        assertTrue(activity.isActionBarShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_banner).getVisibility());
    }

    static void drag(ListView list, int fromY, int toY) {
        // A 1600-pixel height, unlike layOut's 20000, is short enough for the list to actually
        // scroll.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1600);
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 500, fromY, 0));
        // Ten move events 10 ms apart each cover a tenth of the distance; from 1400 to 400 they
        // report 1300, 1200 and so on down to 400.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, 500, fromY + (toY - fromY) * step / 10, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, 500, toY, 0));
        idle();
    }

    AlertDialog longPress(ListView list, String title) {
        // performLongClick goes through the row's long-click handling; after idling, the dialog it
        // opened is the latest one shown.
        row(list, R.id.topictitle, title).performLongClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void chooseMenuItem(AlertDialog menu, String title) {
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries are compared by title, and the click passes no view, only the position and
            // an id equal to it.
            if (((MenuItem) items.getAdapter().getItem(i)).getTitle().equals(title)) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // An entry that is not offered fails the test with its title.
        throw new AssertionError(title + " is not offered");
    }
}
