/*
 * Shows a message passed in intent extras and hands the button tap to a callback. The callback
 * cannot travel in the intent, so onCreate takes it from the static listener.
 */
package com.dalmevan.manga_reader.masters;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmevan.manga_reader.R;

/**
 * Dialog-style activity behind Sistema.showMessage: a title, a body, optional icons and one button.
 */
public class iuDialogAlert extends Activity {

    /** Called when the button is tapped; returning true closes the dialog. */
    public interface OnClickListener {
        boolean onClick(Activity act);
    }

    static final String TITULO = "titulo";
    static final String MENSAJE = "mensaje";
    static final String ICONO = "icono";
    static final String ICONO2 = "icono2";
    static final String BOTON = "boton";

    /** Listener of the last message shown through Sistema.showMessage. */
    static OnClickListener listener;

    private OnClickListener mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iu_dialog_alert);
        // Taking the shared listener and clearing it ties it to this dialog alone; a recreated
        // activity finds null, and its button just closes.
        mListener = listener;
        listener = null;

        ((TextView) findViewById(R.id.lbl_dialog_alert_title)).setText(getIntent().getCharSequenceExtra(TITULO));
        ((TextView) findViewById(R.id.lbl_dialog_alert_body)).setText(getIntent().getCharSequenceExtra(MENSAJE));
        // A zero value, which is also the default when the extra is absent, means no icon, and the
        // image view is left as the layout defines it.
        int icono = getIntent().getIntExtra(ICONO, 0);
        if (icono != 0) {
            ImageView img = (ImageView) findViewById(R.id.img_dialog_alert_icon);
            img.setImageResource(icono);
            img.setVisibility(View.VISIBLE);
        }
        Button boton = (Button) findViewById(R.id.btn_dialog_alert);
        String texto = getIntent().getStringExtra(BOTON);
        if (texto != null)
            boton.setText(texto);
        int icono2 = getIntent().getIntExtra(ICONO2, 0);
        if (icono2 != 0)
            boton.setCompoundDrawablesWithIntrinsicBounds(icono2, 0, 0, 0);
        boton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener a tap always closes the dialog; a listener that returns false
                // keeps it open.
                if (mListener == null || mListener.onClick(iuDialogAlert.this))
                    finish();
            }
        });
    }
}
