/*
 * A dialog fragment showing the readme and EULA layout; when the screen is in portrait, it is
 * stretched to fill it.
 */
package com.dalmevan.manga_reader;

import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmevan.manga_reader.masters.Sistema;

public class frgEULA extends DialogFragment {
    public static frgEULA newInstance() {
        return new frgEULA();
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog is null when the fragment is not shown as a dialog, and then no resizing is
        // done.
        if (getDialog() != null) {
            // The screen counts as portrait when its height in pixels is greater than its width.
            Point size = Sistema.getScreenSize();
            // En vertical el dialogo ocupa toda la pantalla
            if (size.y > size.x) {
                // In landscape the dialog keeps its default size.
                int width = ViewGroup.LayoutParams.MATCH_PARENT;
                int height = ViewGroup.LayoutParams.MATCH_PARENT;
                getDialog().getWindow().setLayout(width, height);
            }
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The dialog title is set here, just before the EULA layout is inflated and returned.
        getDialog().setTitle("Readme - EULA");

        return inflater.inflate(R.layout.frg_eula, container, false);
    }
}
