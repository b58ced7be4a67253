/*
 * Subclasses the media-route action provider so every cast button it hands out shows a
 * remote-indicator drawable tinted with the app's primary color. Both the creation hook and the
 * getter pass the button through the same tinting step before returning it. The getter returns
 * null when no button exists yet, and tinting skips null.
 */
package com.wellaren.provider;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.mediarouter.R;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteButton;

public class MediaRouteActionProviderEx extends MediaRouteActionProvider {
    public final void setRemoteIndicatorTint(MediaRouteButton mediaRouteButton) {
        if (mediaRouteButton == null)
            return;

        // The wrapper applies the media-router theme, so the button-style attribute below resolves
        // to that theme's style.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getContext(), com.termmetro.social.plus.R.style.Theme_MediaRouter);

        // No AttributeSet is passed, so the drawable comes only from the style that
        // mediaRouteButtonStyle points to in the theme.
        TypedArray styledAttributes = contextThemeWrapper.obtainStyledAttributes(null, R.styleable.MediaRouteButton, com.termmetro.social.plus.R.attr.mediaRouteButtonStyle, 0);
        Drawable remoteIndicatorDrawable = styledAttributes.getDrawable(R.styleable.MediaRouteButton_externalRouteEnabledDrawable);
        // The attributes are recycled once the drawable has been read, as TypedArray requires.
        styledAttributes.recycle();

        DrawableCompat.setTint(remoteIndicatorDrawable, getContext().getResources().getColor(com.termmetro.social.plus.R.color.primary));

        // The button's current drawable state is copied so the new indicator shows the right state
        // at once, not only after the next state change.
        remoteIndicatorDrawable.setState(mediaRouteButton.getDrawableState());
        mediaRouteButton.setRemoteIndicatorDrawable(remoteIndicatorDrawable);
    }

    @Nullable
    @Override
    public MediaRouteButton getMediaRouteButton() {
        MediaRouteButton mediaRouteButton = super.getMediaRouteButton();
        // Tinting runs here as well as in onCreateMediaRouteButton, so both paths return a tinted
        // button.
        setRemoteIndicatorTint(mediaRouteButton);
        return mediaRouteButton;
    }

    @Override
    public MediaRouteButton onCreateMediaRouteButton() {
        MediaRouteButton mediaRouteButton = super.onCreateMediaRouteButton();
        setRemoteIndicatorTint(mediaRouteButton);
        return mediaRouteButton;
    }

    public MediaRouteActionProviderEx(Context context) {
        super(context);
    }
}
