/*
 * Dialog for a manga licensed in the user's country, built from the current manga held by
 * Application. It states the title and licensor, offers a button to the licensor's site when a
 * usable address is set, and a button that opens the web_version URL.
 */
package com.dalmevan.manga_reader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.dalmevan.manga_reader.masters.CoreManga;

public class iuLicencia  extends DialogFragment{

    public static iuLicencia newInstance() {
        return new iuLicencia();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.iu_licencia, container, false);
        // getDialog() is null when the fragment is used inline; the no-title feature is requested
        // only when shown as a dialog, before its content is set.
        if(getDialog() != null)
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        String licencia =Application.getInstance().getMangaActual().titulo+" is licensed in your country";
        // The " by ..." part is appended only for a non-empty LICENCIADOR, giving e.g. "X is
        // licensed in your country by Y".
        if(!"".equals( Application.getInstance().getMangaActual().LICENCIADOR))
        {
            licencia+=" by "+Application.getInstance().getMangaActual().LICENCIADOR;
        }
        ((TextView)v.findViewById(R.id.lbl_iu_licencia)).setText(licencia);
        final View btnVerWeb = v.findViewById(R.id.btn_iu_licencia);
        btnVerWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CoreManga.openLicenciaWeb();
            }
        });
        if(Application.getInstance().getMangaActual().WEBLICENCIADOR==null||Application.getInstance().getMangaActual().WEBLICENCIADOR.equals("")||Application.getInstance().getMangaActual().WEBLICENCIADOR.equals("www.google.com"))
        {
            btnVerWeb.setVisibility(View.GONE);
        }
        TextView btnFull = (TextView)v.findViewById(R.id.btn_iu_version);
        btnFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String url = Application.getContext().getString(R.string.web_version);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // NEW_TASK is needed because the activity is started from the application
                    // context rather than an activity; a failure such as no app handling the URL
                    // is ignored.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setData(Uri.parse(url));
                    Application.getContext().startActivity(i);
                } catch (Exception ex) {

                }
            }
        });
        btnFull.setText(getString(R.string.try_full_version)+ getString(R.string.web_version));
        return v;
    }
}
