/*
 * Checks that MainActivity starts on the four top-level forums, and that Up from picker view 7
 * brings that list back at view 0 without a navigation icon.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.termmetro.social.plus.R;
import com.wellaren.activity.MainActivity;

import org.junit.Test;

import java.util.Arrays;

public class MainActivityTest extends ForumTestCase {
    @Test
    public void startListsTheTopLevelForums() {
        MainActivity activity = startMain();
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(Arrays.asList("Community", "Games", "Off Topic", "Staff Room"), rowTexts(list, R.id.title));
    }

    @Test
    public void upInTheConversationBoxGoesBackToTheForumList() {
        MainActivity activity = startMain();
        pick(activity, 7);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getNavigationIcon());
        // clickMenuItem with android.R.id.home acts as the toolbar's Up button; idling lets the
        // forum list load again before it is read.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertEquals(0, activity.viewPicker.getSelectedItemPosition());
        assertEquals(Arrays.asList("Community", "Games", "Off Topic", "Staff Room"), rowTexts((ListView) activity.findViewById(R.id.list), R.id.title));
        assertNull(toolbar.getNavigationIcon());
    }
}
