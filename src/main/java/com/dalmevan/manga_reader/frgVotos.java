/*
 * Dialog that lets the logged-in user rate a manga with a RatingBar and send the vote. showDialog
 * stores the manga and shows the fragment; postCreate fills the prompt with its title and wires
 * the vote button, which posts the rating on a background thread and closes the dialog when the
 * server answers "CORRECTO" or "REPETIDO".
 */
package com.dalmevan.manga_reader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;

import com.autowire.AndroidLayout;
import com.autowire.AndroidView;
import com.jalnenor.BaseDialogFragment;
import com.jalnenor.MTextView;
import com.dalmevan.manga_reader.masters.BasicNameValuePair;
import com.dalmevan.manga_reader.masters.CoreManga;
import com.dalmevan.manga_reader.masters.Sistema;

import java.util.ArrayList;

@AndroidLayout(R.layout.frg_votos)
public class frgVotos extends BaseDialogFragment {

    @AndroidView(R.id.btn_frg_vostos_votar)
    Button btnAceptar;
    @AndroidView(R.id.lbl_frg_votos_texto)
    MTextView lblTexto;
    @AndroidView(R.id.rate_frg_vostos_votar)
    RatingBar rate;
    /**
     * Set by showDialog before show so postCreate finds it in place.
     */
    CoreManga manga;


    public static frgVotos newInstance() {
        return new frgVotos();
    }

    /**
     * Removes any fragment already under the empty tag, adds this one to the back stack, and
     * stores the manga before showing.
     */
    void showDialog(FragmentActivity c, CoreManga manga) {
        FragmentTransaction ft = c.getSupportFragmentManager().beginTransaction();
        Fragment prev = c.getSupportFragmentManager().findFragmentByTag("");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        this.manga = manga;
        show(ft, "", false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog() is null when the fragment is shown embedded rather than as a dialog; the
        // window is then left alone.
        if (getDialog() == null)
            return;

        // Sizing the window to wrap content after super.onStart keeps the dialog only as large as
        // its layout.
        int dialogWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        int dialogHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);

    }

    @Override
    protected void postCreate(Bundle savedInstanceState, ViewGroup root) {
        // A dialog recreated by the system (rotation, restored process) was not given the manga:
        // it is the page's current manga, the one the vote is sent for.
        if (manga == null)
            manga = Application.getInstance().getMangaActual();
        lblTexto.setText(String.format(getString(R.string.rate_text), manga.titulo));
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a logged-in user only a message is shown; the thread checks the user
                // again before sending.
                if (Application.getInstance().getCurrentUser() == null) {
                    Sistema.showMessage(Html.fromHtml("Error"), Html.fromHtml(getString(R.string.register_first)));
                } else {
                    // Disabled until the request finishes, so repeated taps cannot start a second
                    // vote meanwhile.
                    btnAceptar.setEnabled(false);
                    new Thread() {
                        public void run() {
                            super.run();
                            if (Application.getInstance().getCurrentUser() != null) {

                                // The request carries the app code, the user id, the ID of the
                                // current manga from getMangaActual (not the manga field) and the
                                // rating as a float string, e.g. "3.5".
                                ArrayList<BasicNameValuePair> parametros = new ArrayList<>();
                                parametros.add(new BasicNameValuePair("app_code", "YOUR_APP_CODE"));
                                parametros.add(new BasicNameValuePair("user_id", Application.getInstance().getCurrentUser()._id.toString()));
                                parametros.add(new BasicNameValuePair("mangaid", Application.getInstance().getMangaActual().ID.toString()));
                                parametros.add(new BasicNameValuePair("puntos", String.valueOf(rate.getRating())));
                                String result = frgComentarios_new.postData(Sistema.source + "app_vote.php", parametros);
                                // "REPETIDO" shows the already-commented message and closes,
                                // "CORRECTO" just closes, and any other reply shows a generic
                                // error and keeps the dialog open.
                                if ("REPETIDO".equals(result)) {
                                    Sistema.showMessage(Html.fromHtml("Repetido"), Html.fromHtml(Application.getContext().getString(R.string.already_comented)));
                                    dismiss();
                                } else if ("CORRECTO".equals(result)) {
                                    dismiss();
                                } else {
                                    Sistema.showMessage(Html.fromHtml("Error"), Html.fromHtml("Error"));
                                }
                                try {
                                    // The button is re-enabled on the UI thread whatever the
                                    // reply; after dismiss getActivity() may be null, which the
                                    // catch absorbs.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                btnAceptar.setEnabled(true);
                                            } catch (Exception e) {
                                            }

                                        }
                                    });
                                } catch (Exception e) {
                                }

                            }
                        }
                    }.start();
                }

            }
        });
    }

}
