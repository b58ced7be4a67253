package com.wellaren;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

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
}
