/*
 * Hosts the media player fragment full-screen in the activity's content view.
 */
package com.wellaren.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.wellaren.fragment.ExoMediaPlayerFragment;

/**
 * Plays the video or audio URI of its ACTION_VIEW intent.
 */
public class MediaPlayerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing one, and adding it again would stack a second player.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new ExoMediaPlayerFragment()).commit();
        }
    }
}
