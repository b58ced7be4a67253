/*
 * Adds the first child screen of the forum area in its child fragment manager, only on a fresh
 * creation.
 */
package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.termmetro.social.plus.R;

/**
 * Holds the forum screens of MainActivity: topics below, the forum browser above. With
 * ARG_DISPLAY_MODE it starts with ForumTopicFragment on its own arguments, else with the forum
 * list.
 */
public class ForumRootFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forum_root, container, false);
        // After recreation, the child manager restores its own fragments, so adding again would
        // stack a second copy.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args.containsKey("ARG_DISPLAY_MODE")) {
                Fragment fragment = new ForumTopicFragment();
                // The root's whole argument bundle goes on to ForumTopicFragment, so callers put
                // its ARG_ keys there.
                fragment.setArguments(args);
                getChildFragmentManager().beginTransaction().add(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment").commit();
            } else {
                // getArguments must not be null; a missing ARG_MODULE_ID reads as 0.
                getChildFragmentManager().beginTransaction().add(R.id.forum_browse_root_frame, ForumBrowseFragment.newInstance(args.getLong("ARG_MODULE_ID"), "-1"), "ForumBrowseFragment").commit();
            }
        }
        return view;
    }
}
