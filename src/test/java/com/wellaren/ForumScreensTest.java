/*
 * Drives the forum's sign-in, new-topic and search screens end to end against the local forum
 * server. Each screen starts either from the intent the app itself fired or from one built by
 * hand. fill builds a screen, types into two fields and presses a button, while search builds the
 * search screen and returns the topic list fragment it hosts. Both idle the main looper
 * afterwards, so the server's reply has been handled before the test checks toasts, results or
 * rows.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.termmetro.social.plus.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class ForumScreensTest extends ForumTestCase {
    @Test
    public void aGuestSignsInThenPostsATopicThatTheListShows() throws Exception {
        // For a guest, the first press of the action button opens the sign-in screen. After
        // sign-in, the same press opens the new-topic screen for a result.
        MainActivity activity = browse("Community", "General Chat");
        topics(activity).floatActionButton.performClick();
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), signIn.getComponent().getClassName());
        Activity signInScreen = fill(signIn, R.id.sign_in, R.id.user_name, "alice", R.id.password, "wonderland");
        assertTrue(signInScreen.isFinishing());
        assertEquals("alice", app.credentialStore.getUserName(topics(activity).forumModule));

        topics(activity).floatActionButton.performClick();
        ShadowActivity.IntentForResult newTopic = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ForumNewTopicActivity.class.getName(), newTopic.intent.getComponent().getClassName());
        Activity newTopicScreen = fill(newTopic.intent, R.id.send, R.id.subject, "Hello from alice", R.id.content, "My first topic.");
        assertEquals(1, shadowOf(newTopicScreen).getResultCode());
        // MainActivity gets back the result code 1 that the new-topic screen set, and after idling
        // the new topic sits at index 3, behind the three topics that lead this forum's list.
        shadowOf(activity).receiveResult(newTopic.intent, 1, null);
        idle();
        assertEquals("Hello from alice", topics(activity).adapter.getItem(3).title);
    }

    @Test
    public void theScreensRefuseEmptyFieldsAndShowTheServersMessage() throws Exception {
        Intent intent = new Intent().putExtra("ARG_MODULE_ID", MainActivity.MODULE_ID).putExtra("ARG_FORUM_ID", "2");
        Activity signIn = fill(new Intent(intent).setClass(app, ForumSignInActivity.class), R.id.sign_in, R.id.user_name, "alice", R.id.password, "");
        // An empty password is refused with the app's own message, not one from the server.
        assertEquals(app.getString(R.string.sign_in_fields_required), ShadowToast.getTextOfLatestToast());
        ((EditText) signIn.findViewById(R.id.password)).setText("wrong");
        signIn.findViewById(R.id.sign_in).performClick();
        idle();
        // A rejected login shows the server's text unchanged and leaves the screen open for
        // another try.
        assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(signIn.isFinishing());
        // A subject of a single space is refused like an empty one.
        Activity newTopic = fill(new Intent(intent).setClass(app, ForumNewTopicActivity.class), R.id.send, R.id.subject, " ", R.id.content, "text");
        assertEquals(app.getString(R.string.subject_required), ShadowToast.getTextOfLatestToast());
        assertFalse(newTopic.isFinishing());
    }

    @Test
    public void searchingFromTheSearchItemListsTheMatchesAndOpensOne() {
        storeCredentials("alice", "wonderland");
        MainActivity activity = browse("Community", "General Chat");
        MenuItem searchItem = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        assertTrue(searchItem.isVisible());
        searchItem.expandActionView();
        ((SearchView) searchItem.getActionView()).setQuery("TEA", true);
        ForumTopicFragment results = search(shadowOf(app).getNextStartedActivity());
        assertEquals(Arrays.asList("Favourite tea?"), rowTexts(results.listView, R.id.topictitle));
        tapRow(results.listView, R.id.topictitle, "Favourite tea?");
        // The page URL carries the topic id in its path, the forum id, and the title
        // percent-encoded, with the space as %20 and the question mark as %3F.
        assertEquals(server.getUrl() + "topic/13?forum=2&title=Favourite%20tea%3F", shadowOf(results.getActivity()).getNextStartedActivity().getDataString());

        ForumTopicFragment none = search(new Intent(app, ForumSearchActivity.class).putExtra("ARG_MODULE_ID", MainActivity.MODULE_ID).putExtra("ARG_SEARCH_QUERY", "zebra"));
        assertEquals(View.VISIBLE, none.emptyView.getVisibility());
    }

    @Test
    public void aGuestGetsNoSearchItemAndSearchModeTwoOpensItFromTheToolbarButton() {
        MainActivity activity = browse("Community", "General Chat");
        MenuItem searchItem = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        assertFalse(searchItem.isVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.app_bar_search).getVisibility());

        // search_mode 2 together with stored credentials makes a freshly started MainActivity show
        // the toolbar search button. browse builds a new activity, so both are in place before it
        // starts.
        app.settings.preferences.edit().putInt("search_mode", 2).commit();
        storeCredentials("alice", "wonderland");
        activity = browse("Community", "General Chat");
        View button = activity.findViewById(R.id.app_bar_search);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).isActionViewExpanded());
    }

    public static ForumTopicFragment search(Intent intent) {
        // setup() runs create, start and resume. Idling afterwards lets the search request finish,
        // so the returned fragment already holds its results.
        ForumSearchActivity screen = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        idle();
        return (ForumTopicFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Starts the screen of the intent, fills two fields and presses the button.
     */
    public static Activity fill(Intent intent, int button, int field, String value, int otherField, String otherValue) throws Exception {
        // The class comes from the intent's component, so the intent must name an Activity class
        // explicitly. Class.forName throws if the class is absent, and asSubclass throws
        // ClassCastException if it is no Activity.
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        ((EditText) screen.findViewById(field)).setText(value);
        ((EditText) screen.findViewById(otherField)).setText(otherValue);
        screen.findViewById(button).performClick();
        // Idling after the press lets whatever the button started complete, so toasts, result
        // codes and finishing are settled on return.
        idle();
        return screen;
    }
}
