/*
 * Builds a dialog from the frg_error layout whose heading is a report subject made from the
 * current manga's title and id. Send puts that subject and the typed text into a mailto intent
 * shown through a chooser, then closes the dialog. Cancel only closes it.
 */
package com.dalmevan.manga_reader.tests;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmevan.manga_reader.Application;
import com.dalmevan.manga_reader.R;
import com.dalmevan.manga_reader.masters.CoreManga;
import com.jalnenor.BaseDialogFragment;

/**
 * Reports an error in the current manga: the user describes it and Send opens a mail to the
 * support address with the manga's title and id.
 */
public class frgError extends BaseDialogFragment {

    public static frgError newInstance() {
        return new frgError();
    }

    /**
     * Any existing fragment tagged error is removed in the same transaction, so only one report
     * dialog shows, and the back-stack entry lets Back close it.
     */
    public void showDialog(FragmentActivity c) {
        FragmentTransaction ft = c.getSupportFragmentManager().beginTransaction();
        Fragment prev = c.getSupportFragmentManager().findFragmentByTag("error");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        show(ft, "error");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frg_error, container, false);
        // A current manga is required, since its fields are read right away.
        final CoreManga manga = Application.getInstance().getMangaActual();
        final String subject = getString(R.string.error_report_subject, manga.titulo, String.valueOf(manga.ID));
        ((TextView) root.findViewById(R.id.lbl_frg_error_titulo)).setText(subject);
        final EditText txtError = (EditText) root.findViewById(R.id.txt_frg_error);
        root.findViewById(R.id.btn_frg_error_enviar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
                Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.supportmail)));
                mail.putExtra(Intent.EXTRA_SUBJECT, subject);
                mail.putExtra(Intent.EXTRA_TEXT, txtError.getText().toString());
                // Any failure while starting the chooser is ignored, and the dialog is dismissed
                // either way.
                try {
                    startActivity(Intent.createChooser(mail, getString(R.string.error_report)));
                } catch (Exception ex) {
                }
                dismiss();
            }
        });
        root.findViewById(R.id.btn_frg_error_cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return root;
    }

    @Override
    protected void postCreate(Bundle savedInstanceState, ViewGroup root) {

    }
}
