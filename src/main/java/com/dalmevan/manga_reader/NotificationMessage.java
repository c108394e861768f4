/*
 * A FrameLayout that inflates a message panel with text, an icon and accept, cancel and close
 * buttons, then slides it in from below and out again. Callers fill a Builder and pass it to
 * Show(Builder), which copies the text, icon and listener onto the views and starts the slide-in.
 * status follows the animation: HIDE, then SHOWING during the slide-in, SHOW when it ends, then
 * HIDDING during the slide-out and HIDE again once the view is gone. Each button reports which one
 * was pressed to the listener, if set, and then hides the panel.
 */
package com.dalmevan.manga_reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class NotificationMessage extends FrameLayout {

    public enum Status{
        SHOWING,HIDE,HIDDING,SHOW
    }

    /**
     * Written only by Hide, Show and their animation listeners; FragmentTops reads it to decide
     * whether the panel needs hiding.
     */
    public  Status status = Status.HIDE;

    /**
     * Shared by the three buttons. The listener is told first and then Hide runs, but Hide
     * animates only in SHOW, so a press during the slide-in reports the button and leaves the
     * panel up.
     */
    View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(v == btnAceptar){ // accept
                if(_OnButonClickListener != null)_OnButonClickListener.onClick(OnButonClickListener.Button.ACEPT);
                Hide();
            }else if(v == btnCancelar){// cancel
                if(_OnButonClickListener != null)_OnButonClickListener.onClick(OnButonClickListener.Button.CANCEL);
                Hide();
            }else if (v == btnCerrar){ // close
                if(_OnButonClickListener != null)_OnButonClickListener.onClick(OnButonClickListener.Button.CLOSE);
                Hide();
            }
        }
    };

    private TextView lblTexto;
    private android.widget.Button btnAceptar;
    private android.widget.Button btnCancelar;
    private android.widget.Button btnCerrar;
    private ImageView icon;

    private OnButonClickListener _OnButonClickListener;

    public NotificationMessage(Context context) {
        super(context);
        Init();
    }

    public NotificationMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();
    }

    public NotificationMessage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init();
    }

    /**
     * Called by each constructor. The layout is inflated without a parent and then added as a
     * child, and all three buttons share the onClick handler.
     */
    protected void Init() {

        View root = inflate(getContext(), R.layout.notification_message, null);
        lblTexto = (TextView) root.findViewById(R.id.lbl_notification_message_text);

        btnAceptar = (android.widget.Button) root.findViewById(R.id.btn_notification_message_accept );
        btnAceptar.setOnClickListener(onClick);

        btnCancelar = (android.widget.Button) root.findViewById(R.id.btn_notification_message_cancel);
        btnCancelar.setOnClickListener(onClick);

        btnCerrar = (android.widget.Button) root.findViewById(R.id.btn_notification_message_close);
        btnCerrar.setOnClickListener(onClick);

        icon = (ImageView) root.findViewById(R.id.img_notification_message_incon);

        addView(root);

    }

    /**
     * Slides the panel down by its own height over 500 ms. GONE is set only when the animation
     * ends, so the panel stays visible while it slides.
     */
    public void Hide(){

        if(status == Status.SHOW) {

            status= Status.HIDDING;
            Animation animation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f
            );

            animation.setDuration(500);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    status= Status.HIDE;
                    setVisibility(GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            startAnimation(animation);
        }
    }

    /**
     * Runs in any state but SHOW, so a call during SHOWING or HIDDING starts a new slide-in from
     * one full height below.
     */
    private void Show(){

        if(status != Status.SHOW) {

            status = Status.SHOWING;

            Animation animation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f
            );

            animation.setDuration(500);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    status = Status.SHOW;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            startAnimation(animation);
            // A GONE view does not draw, so its animation would not start; setting VISIBLE here
            // lets it run.
            setVisibility(VISIBLE);
        }
    }

    /**
     * Builder fields that were never set are passed on as null or 0.
     */
    public void Show(  Builder build){

        lblTexto.setText(build.mTitle);
        btnAceptar.setText(build.btnAceptarText);
        btnCancelar.setText(build.btnCancelarText);

        setOnButonClickListener(build.mOnButonClickListener);

        icon.setImageResource(build.icon);

        Show();
    }

    private void setOnButonClickListener(OnButonClickListener listener) {
        this._OnButonClickListener = listener;
    }

    /**
     * Tells the listener which view was pressed; CLOSE comes from the close button, whose text
     * Builder never sets.
     */
    interface OnButonClickListener{
        public enum   Button{
            ACEPT,CANCEL,CLOSE
        }
        public void  onClick(  Button  button);
    }

    /**
     * Each setter returns the same Builder, and nothing is checked until Show(Builder) uses the
     * values.
     */
    static class  Builder{
        private CharSequence mTitle;
        private int icon;
        private CharSequence btnAceptarText;
        private CharSequence btnCancelarText;
        private OnButonClickListener mOnButonClickListener;

        public Builder(){}

        public Builder OnButonClickListener(OnButonClickListener listener){
            this.mOnButonClickListener = listener;
            return this;
        }

        public Builder Title(CharSequence title){
            this.mTitle = title;
            return this;
        }

        public Builder ButtonsText(CharSequence accept,CharSequence cancel){
            this.btnAceptarText = accept;
            this.btnCancelarText= cancel;

            return this;
        }

        public Builder Icon(int icon){
            this.icon = icon;
            return this;
        }
    }

}
