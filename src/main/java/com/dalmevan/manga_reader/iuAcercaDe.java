/*
 * About dialog built from ly_acercade in onCreateView. A long press on the thanks label increments
 * contadorLongClick, and the EULA button shows frgEULA and records in the preferences that the
 * EULA was shown.
 */
package com.dalmevan.manga_reader;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnenor.BaseDialogFragment;

public class iuAcercaDe extends BaseDialogFragment {
    /**
     * Counts long presses on the thanks label for the lifetime of this fragment instance.
     */
    int contadorLongClick = 0;

    static iuAcercaDe newInstance() {
        return new iuAcercaDe();
    }

    /**
     * Replaces any fragment under the empty tag and adds this dialog to the back stack so Back
     * closes it.
     */
    void showDialog(FragmentActivity c) {
        FragmentTransaction ft = c.getSupportFragmentManager().beginTransaction();
        Fragment prev = c.getSupportFragmentManager().findFragmentByTag("");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        show(ft, "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ly_acercade, container, false);
        root.findViewById(R.id.lblGraciasA).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                contadorLongClick++;
                if (contadorLongClick > 3) {
                }
                // Returning false leaves the long press unconsumed, so the view's default
                // long-click handling still runs.
                return false;
            }
        });
        root.findViewById(R.id.btn_acercade_eula).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any earlier EULA dialog under the "eula" tag is removed before the new one is
                // shown, so only one is open at a time.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment mPrev = getFragmentManager().findFragmentByTag("eula");
                if (mPrev != null) {
                    ft.remove(mPrev);
                }
                ft.addToBackStack(null);
                frgEULA.newInstance().show(ft, "eula");
                // Marks "eula" true as soon as the dialog is shown; commit() writes the preference
                // synchronously.
                frgConfiguracion.getPreferences().edit().putBoolean("eula",true).commit();
            }
        });
        return root;
    }

    @Override
    protected void postCreate(Bundle savedInstanceState, ViewGroup root) {

    }
}
