/*
 * Places a plain dialog as a full-width strip along the bottom edge of the screen.
 */
package com.wellaren.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialog;

/**
 * A dialog along the bottom of the screen, holding a menu sheet.
 */
public class MenuBottomSheetDialog extends AppCompatDialog {
    public MenuBottomSheetDialog(Context context) {
        super(context);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, after super, once the window exists. Gravity pins the window
        // to the bottom, and the layout makes it full width and as tall as its content.
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
