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
        frgEULA f = new frgEULA();
        return f;
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog() is null when the fragment is embedded rather than shown as a dialog.
        if (getDialog() != null) {
            Point size = Sistema.getScreenSize();
            // En vertical el dialogo ocupa toda la pantalla
            if (size.y > size.x) {
                // -1 is MATCH_PARENT for both sides. In landscape the dialog keeps its default
                // size.
                int width = -1;
                int height = -1;
                getDialog().getWindow().setLayout(width, height);
            }
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // This assumes the fragment is shown as a dialog, because getDialog() is used without a
        // null check.
        getDialog().setTitle("Readme - EULA");

        View root = inflater.inflate(R.layout.frg_eula, container, false);

        return root;
    }
}
