/*
 * Robolectric checks of MainActivity's conversation box against the server held by ForumTestCase:
 * listing, guest handling, opening a conversation, refreshing, paging and sending. Each test
 * stores credentials, starts MainActivity and passes 7 to pick to reach the box, then drives menus
 * and rows through ForumTestCase helpers.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.termmetro.social.plus.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.common.data.model.ConversationItem;

public class ForumConversationBoxFragmentTest extends ForumTestCase {
    public MainActivity conversations(String userName, String password) {
        // Credentials are stored before the activity starts, so its first load signs in with them;
        // null for both gives a guest.
        storeCredentials(userName, password);
        MainActivity activity = startMain();
        pick(activity, 7);
        return activity;
    }

    public void addTwentyConversations() {
        // Ids 10 to 29 add twenty conversations to the server's three, which is more than one page
        // holds.
        for (int id = 10; id < 30; id++) {
            server.load(new String[]{"conversation", String.valueOf(id), "Note " + id, "2", "2,1", "5", "Hi"}, System.currentTimeMillis());
        }
    }

    public static ForumConversationBoxFragment box(MainActivity activity) {
        // The box must be the fragment in content_frame, or the cast fails.
        return (ForumConversationBoxFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void theBoxListsTheConversationsWithAuthorTimeAndTitle() {
        ForumConversationBoxFragment box = box(conversations("alice", "wonderland"));
        assertEquals(Arrays.asList("alice", "bob", "9"), rowTexts(box.listView, R.id.conversationauthor));
        View meetup = row(box.listView, R.id.conversationauthor, "alice");
        assertEquals("Meetup", ((TextView) meetup.findViewById(R.id.conversationtitle)).getText().toString());
        ConversationItem old = box.adapter.getItem(1);
        // The first row shows its time in the device's time format; the second row, below, shows
        // its date in the date format.
        assertEquals(android.text.format.DateFormat.getTimeFormat(app).format(box.adapter.getItem(0).time), ((TextView) meetup.findViewById(R.id.conversationtime)).getText().toString());
        View gameNight = row(box.listView, R.id.conversationauthor, "bob");
        assertEquals(View.GONE, gameNight.findViewById(R.id.conversationtitle).getVisibility());
        assertEquals(android.text.format.DateFormat.getDateFormat(app).format(old.time), ((TextView) gameNight.findViewById(R.id.conversationtime)).getText().toString());
        // The three conversations fit on one page, so paging has ended and no loading footer is
        // added.
        assertFalse(box.hasMore);
        assertEquals(0, box.listView.getFooterViewsCount());
    }

    @Test
    public void aGuestSeesTheServersMessageOrTheStandardOneAndIsSentToSignIn() {
        MainActivity activity = conversations(null, null);
        // A guest's first load fails, and the server's refusal text becomes the toast.
        assertEquals("Please sign in first.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, box(activity).emptyView.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // With the server down, a refresh gets no answer, so the standard message shows instead.
        server.stop();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        idle();
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAConversationSelectsAndOpensIt() {
        MainActivity activity = conversations("alice", "wonderland");
        tapRow(box(activity).listView, R.id.conversationauthor, "alice");
        // The tap stores the item in ForumState before opening its page with a view intent.
        assertEquals("1", ((ConversationItem) app.forumState.selectedItem).id);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(server.getUrl() + "conversation/1", page.getDataString());
    }

    @Test
    public void refreshingReloadsTheBox() {
        MainActivity activity = conversations("alice", "wonderland");
        // Added after the first load; only the refresh shows it, at the top.
        server.load(new String[]{"conversation", "4", "Hello", "3", "3,1", "0", "Hi alice"}, System.currentTimeMillis());
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        idle();
        assertEquals(Arrays.asList("carol", "alice", "bob", "9"), rowTexts(box(activity).listView, R.id.conversationauthor));
    }

    @Test
    public void refreshingAfterPagingEndedPagesAgain() {
        addTwentyConversations();
        MainActivity activity = conversations("alice", "wonderland");
        scrollToEnd(box(activity).listView);
        // The first page of 20 plus the next page's 3 gives 23.
        assertEquals(23, box(activity).adapter.getCount());
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        idle();
        // A refresh goes back to the first page of 20, and paging works again afterwards instead
        // of staying ended.
        assertEquals(20, box(activity).adapter.getCount());
        scrollToEnd(box(activity).listView);
        assertEquals(23, box(activity).adapter.getCount());
    }

    @Test
    public void aFailingLaterPageKeepsTheListWhoseLoadingFooterIsNoRow() {
        addTwentyConversations();
        MainActivity activity = conversations("alice", "wonderland");
        ListView list = box(activity).listView;
        // The first page is already shown; the next page is asked for with the server down.
        server.stop();
        scrollToEnd(list);
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, list.getVisibility());
        // The last position is the loading footer, so tapping it starts nothing.
        tap(list, list.getCount() - 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aSignedInUserSendsANewConversationThatTheBoxShows() throws Exception {
        MainActivity activity = conversations("alice", "wonderland");
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8, started.requestCode);
        ForumNewConversationActivity screen = (ForumNewConversationActivity) ForumScreensTest.fill(started.intent, R.id.send, R.id.recipients, "", R.id.subject, "Lunch");
        // Empty recipients are refused on the screen itself, with no idle needed for a server
        // answer.
        assertEquals(app.getString(R.string.recipients_required), ShadowToast.getTextOfLatestToast());
        ((TextView) screen.findViewById(R.id.recipients)).setText("bob, dave");
        screen.findViewById(R.id.send).performClick();
        idle();
        // One unknown name fails the whole send, and the server's message becomes the toast.
        assertEquals("Unknown user: dave", ShadowToast.getTextOfLatestToast());
        ((TextView) screen.findViewById(R.id.recipients)).setText("bob");
        screen.findViewById(R.id.send).performClick();
        idle();
        assertEquals(1, shadowOf(screen).getResultCode());
        // Handing result code 1 back to MainActivity makes the box reload, with the new
        // conversation first.
        shadowOf(activity).receiveResult(started.intent, 1, null);
        idle();
        assertEquals("Lunch", box(activity).adapter.getItem(0).title);
    }
}
