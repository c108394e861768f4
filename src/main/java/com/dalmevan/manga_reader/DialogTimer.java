/*
 * Shows a non-cancelable dialog with a title, a message and a countdown that a background thread
 * advances once per second. newInstance packs the three values into the fragment arguments and
 * postCreate reads them back. Only when the count reaches zero does the dialog become cancelable,
 * hide its progress view and turn the counter label into an "X" that dismisses it.
 */
package com.dalmevan.manga_reader;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.autowire.AndroidLayout;
import com.autowire.AndroidView;
import com.jalnenor.BaseDialogFragment;
import com.jalnenor.MTextView;

@AndroidLayout(R.layout.dialog_timer)
public class DialogTimer extends BaseDialogFragment {


    @AndroidView(R.id.lbl_dialog_timer_title)
    MTextView lblTitulo;

    @AndroidView(R.id.lbl_dialog_timer_text)
    MTextView lblText;


    @AndroidView(R.id.lbl_dialog_timer)
    MTextView lblTimer;

    @AndroidView(R.id.pb_dialog_timer)
    View pbTimer;

    /**
     * Arguments survive fragment re-creation, so the values travel in a Bundle rather than in
     * fields; timeInSeconds is expected to be zero or positive, since the loop stops only when
     * time equals 0.
     */
    public static DialogTimer newInstance(String titulo,String text,int timeInSeconds)
    {
        Bundle b=new Bundle();
        b.putString("titulo",titulo);
        b.putString("text",text);
        b.putInt("time",timeInSeconds);
        DialogTimer dialog=new DialogTimer();
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // Sizes the window to its content in both directions.
            int width = ViewGroup.LayoutParams.WRAP_CONTENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    protected void postCreate(Bundle savedInstanceState, ViewGroup root) {
        setCancelable(false);
        lblTitulo.setText(getArguments().getString("titulo"));
        lblText.setText(getArguments().getString("text"));

        // With a time of 3, the label shows 3, 2 and 1 one second apart, then the close state
        // appears; with 0, the close state appears at once.
        new Thread(){
            Integer time=getArguments().getInt("time");
            @Override
            public void run() {
                try{
                    while (time!=0){
                        // After detach getActivity() returns null. The resulting exception is
                        // caught below and silently ends the thread. The value is taken here, as
                        // the label may run after the next decrement.
                        final String shown = time.toString();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try
                                {
                                    lblTimer.setText(shown);
                                }
                                catch (Exception e){}
                            }
                        });
                        Thread.sleep(1000);
                        time--;
                    }
                    // UI changes are posted to the main thread because this code runs on the
                    // worker thread; the inner catch ignores failures once the views are gone.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try
                            {
                                setCancelable(true);
                                pbTimer.setVisibility(View.INVISIBLE);
                                lblTimer.setText("X");
                                lblTimer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dismiss();
                                    }
                                });
                            }
                            catch (Exception e){}
                        }
                    });
                }
                catch (Exception e){}
            }
        }.start();
    }
}
