/*
 * Shows a dialog that lists the comments on the current manga and lets a logged-in user add a
 * comment or vote on others. Opening the dialog builds a comments loader and stores it under
 * "comentarios" in the activity's shared data context. The row click handlers read items from that
 * same list by row position, and onDestroy removes the entry. Votes and new comments are sent as
 * form posts on background threads through postData. The add-comment panel grows and shrinks with
 * BigAnimation, which fades the text area and close button and uses the close button's alpha to
 * decide which controls are enabled.
 */
package com.dalmevan.manga_reader;

import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalnenor.BaseDialogFragment;
import com.jalnenor.MActivity;
import com.jalnenor.MButton;
import com.jalnenor.MListView;
import com.jalnenor.MTextView;
import com.nineoldandroids.view.ViewHelper;
import com.dalmevan.manga_reader.masters.BasicNameValuePair;
import com.dalmevan.manga_reader.masters.CoreManga;
import com.dalmevan.manga_reader.masters.Sistema;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.ArrayList;

/**
 * Keeps the panel views in fields so the click handlers and the non-static inner animation classes
 * can reach them.
 */
public class frgComentarios extends BaseDialogFragment {

    /**
     * Maximum comment length. It sets the input LengthFilter, the counter label and the red
     * warning threshold.
     */
    private final int comentarioSize = 250;
    public MTextView lblComentarioSize;
    public EditText txtComentario;
    Button btnCloseComment;
    Button btnOpenComment;
    LinearLayout lyAddComent;
    View lyAddComentContainer;
    MListView listComentarios;
    private boolean zero = true;
    public frgComentarios() {
    }

    /**
     * Time-based tag for the dialog, set in showDialog before the transaction. Any earlier
     * fragment with the same tag is removed before this one is shown.
     */
    String id = "";
    public static frgComentarios newInstance() {
        return new frgComentarios();
    }

    /**
     * Uses full screen only in portrait, when the screen is narrower than it is tall: 720x1280
     * gives full screen, 1280x720 does not. addToBackStack lets Back close the dialog.
     */
    void showDialog(FragmentActivity c) {
        id = Sistema.nowExactTimeHuman();
        FragmentTransaction ft = c.getSupportFragmentManager()
                .beginTransaction();
        android.support.v4.app.Fragment prev = c
                .getSupportFragmentManager()
                .findFragmentByTag(id);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        boolean fullScreen = false;
        Point screenSize = Sistema.getScreenSize();
        if (screenSize.x < screenSize.y)
            fullScreen = true;
        show(ft, id, fullScreen);
    }


    /**
     * Both fields start empty. manga_id goes to the loader, and a non-empty user_id hides the
     * add-comment panel in onCreateView.
     */
    String user_id = "";
    String manga_id = "";


    private void tryGetComentariosAsynk() {
        ((MActivity)getActivity()).getDefaultDataContext().remove("comentarios"+id);
        // Builds a new loader and hands it the four row listeners before storing it under
        // "comentarios", so each row button reaches the handlers below. This runs when the view is
        // created and again after a successful post.
        CoreManga.ComentariosLoader comentarioLoader = new CoreManga.ComentariosLoader(manga_id, user_id,"-1");
        // The listener fields are set up when the instance is built, before onCreateView calls
        // this method, so none of them is null here.
        comentarioLoader.upVote=this.upVote;
        comentarioLoader.downVote=this.downVote;
        comentarioLoader.seeCommments=this.seeCommments;
        comentarioLoader.OnClickFicha=this.OnClickFicha;
        getMActivity().getDefaultDataContext().set("comentarios", comentarioLoader);
    }
    /**
     * Opens the author's profile for the tapped row. The row index picks the item from the
     * "comentarios" list, and the author's user id also forms the fragment tag.
     */
    private final MButton.OnClickListener OnClickFicha = new MButton.OnClickListener() {
        @Override
        public void onClick(View v, int posicion, String BindingContext, String Binding) {
            CoreManga.Comentarios c = (CoreManga.Comentarios) ((MActivity) getActivity()).getDefaultDataContext().getList("comentarios").get(posicion);
            frgUsuario.newInstance(c.user_id.toString()).show(getFragmentManager().beginTransaction(), "ficha" + c.user_id.toString(), true);
        }
    };
    /**
     * Sends a like for the tapped comment on a new thread, because postData blocks on the network.
     * Nothing is sent when no user is logged in. The local like counter goes up only when postData
     * returns an empty string.
     */
    private final MButton.OnClickListener upVote = new MButton.OnClickListener() {
        @Override
        public void onClick(View v, int posicion, String BindingContext, String Binding) {
            final CoreManga.Comentarios c = (CoreManga.Comentarios) ((MActivity) getActivity()).getDefaultDataContext().getList("comentarios").get(posicion);
            new Thread() {
                final CoreManga.Comentarios comentario = c;
                public void run() {
                    if (Application.getInstance().getCurrentUser() != null) {
                        ArrayList<BasicNameValuePair> parametros = new ArrayList<>();
                        parametros.add(new BasicNameValuePair("app_code", "YOUR_APP_CODE"));
                        parametros.add(new BasicNameValuePair("usuario", Application.getInstance().getCurrentUser()._id.toString()));
                        parametros.add(new BasicNameValuePair("id_comentario", comentario.id.toString()));
                        parametros.add(new BasicNameValuePair("like_value", "like"));
                        String result = postData(Sistema.source + "app_like.php", parametros);
                        if ("".equals(result)) {
                            comentario.like++;
                        }
                    }
                }
            }.start();

        }
    };
    /**
     * Same flow as upVote, but it sends the dislike value and raises the dislike counter.
     */
    private final MButton.OnClickListener downVote = new MButton.OnClickListener() {
        @Override
        public void onClick(View v, int posicion, String BindingContext, String Binding) {
            final CoreManga.Comentarios c = (CoreManga.Comentarios) ((MActivity) getActivity()).getDefaultDataContext().getList("comentarios").get(posicion);
            new Thread() {
                final CoreManga.Comentarios comentario = c;
                public void run() {
                    if (Application.getInstance().getCurrentUser() != null) {
                        ArrayList<BasicNameValuePair> parametros = new ArrayList<>();
                        parametros.add(new BasicNameValuePair("app_code", "YOUR_APP_CODE"));
                        parametros.add(new BasicNameValuePair("usuario", Application.getInstance().getCurrentUser()._id.toString()));
                        parametros.add(new BasicNameValuePair("id_comentario", comentario.id.toString()));
                        parametros.add(new BasicNameValuePair("like_value", "dislike"));
                        String result = postData(Sistema.source + "app_like.php", parametros);
                        if ("".equals(result)) {
                            comentario.dislike++;
                        }
                    }
                }
            }.start();

        }
    };
    /**
     * Opens the detail dialog for the tapped comment and passes it the list item itself.
     */
    private final MButton.OnClickListener seeCommments = new MButton.OnClickListener() {
        @Override
        public void onClick(View v, int posicion, String BindingContext, String Binding) {
            CoreManga.Comentarios c = (CoreManga.Comentarios) ((MActivity) getActivity()).getDefaultDataContext().getList("comentarios").get(posicion);
            frgComentario_detalle.newInstance().setComentario(c).showDialog(getActivity());
        }
    };


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Stores the loader before the layout is inflated, so it is already in the data context
        // when the list view is created.
        tryGetComentariosAsynk();

        View root = inflater.inflate(R.layout.iumenucomentarios, container, false);
        listComentarios = (MListView) root.findViewById(R.id.listComentarios);

        lblComentarioSize = (MTextView) root.findViewById(R.id.lbl_frg_comentarios_size);
        lblComentarioSize.setText("0/" + comentarioSize);

        txtComentario = (EditText) root.findViewById(R.id.txt_frg_comentarios_comentario);
        txtComentario.setText("");
        // The length filter stops input at 250 characters, so the counter never goes past 250/250.
        txtComentario.setFilters(new InputFilter[]{new InputFilter.LengthFilter(comentarioSize)});
        txtComentario.addTextChangedListener(new TextWatcher() {
            int curSize = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole field text instead of the change arguments, so pastes and
                // deletions are counted the same way. Above 220 characters (250 minus 30) the
                // label turns red: 221/250 is red, 220/250 is black.
                curSize = txtComentario.getText().length();
                lblComentarioSize.setText(curSize + "/" + comentarioSize);
                lblComentarioSize.setTextColor(curSize > comentarioSize - 30 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.black));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        txtComentario.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
            }
        });

        btnCloseComment = (Button) root.findViewById(R.id.btn_iumenucomentarios_closeComment);
        // Collapses the panel. BigAnimation with down set to false goes from 52 + 170 dp back to
        // 52 dp and fades the text area and this button out.
        btnCloseComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BigAnimation anim = new BigAnimation(lyAddComent, Sistema.FromDP2PX(170), Sistema.FromDP2PX(52), false);
                btnOpenComment.setText(Html.fromHtml(getString(R.string._new)));
                anim.setDuration(500);
                lyAddComent.startAnimation(anim);
            }
        });
        // Starts invisible and disabled because the panel starts collapsed. BigAnimation reads
        // this alpha to tell which state the panel is in.
        ViewHelper.setAlpha(btnCloseComment, 0);
        btnCloseComment.setEnabled(false);

        lyAddComentContainer = root.findViewById(R.id.lyAddComentContainer);

        lyAddComent = (LinearLayout) root.findViewById(R.id.lyAddComent);
        // The panel is shown only when a user is logged in and user_id is empty.
        lyAddComent.setVisibility((null == Application.getInstance().getCurrentUser() || !"".equals(user_id)) ? View.GONE : View.VISIBLE);


        btnOpenComment = (Button) root.findViewById(R.id.btn_iumenucomentarios_new);
        btnOpenComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BigAnimation anim;
                // Collapsed panel: expand it; expanded panel: send the comment and collapse
                if (lyAddComent.getMeasuredHeight() <= Sistema.FromDP2PX(60)) {
                    anim = new BigAnimation(lyAddComent, Sistema.FromDP2PX(170), Sistema.FromDP2PX(52), true);
                    btnOpenComment.setText(Html.fromHtml(getString(R.string.enviar)));
                } else {
                    if (null == Application.getInstance().getCurrentUser()) {
                        Sistema.showMessage(Html.fromHtml("Error"), Html.fromHtml(getString(R.string.register_first)));
                        return;
                    }
                    // Comments shorter than 10 characters are rejected before any network call.
                    // The upper limit comes from the input filter.
                    if (txtComentario.getText().toString().length() < 10) {
                        Sistema.showMessage(Html.fromHtml("Error"), Html.fromHtml(getString(R.string.comment_too_short)));

                        return;
                    }
                    // Stays disabled until the post finishes, so a second tap cannot send the same
                    // text while the request is running.
                    btnOpenComment.setEnabled(false);
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();

                            // The user is checked again on the worker thread. If it has become
                            // null, nothing is posted and the button stays disabled.
                            if (Application.getInstance().getCurrentUser() != null) {
                                ArrayList<BasicNameValuePair> parametros = new ArrayList<>();
                                parametros.add(new BasicNameValuePair("app_code", "YOUR_APP_CODE"));
                                parametros.add(new BasicNameValuePair("usuario", Application.getInstance().getCurrentUser()._id.toString()));
                                parametros.add(new BasicNameValuePair("mangaid", Application.getInstance().getMangaActual().ID.toString()));
                                parametros.add(new BasicNameValuePair("comentario", txtComentario.getText().toString()));
                                // A reply of "REPETIDO" shows the already-commented message and
                                // "CORRECTO" rebuilds the list. Any other text, including the
                                // empty string postData returns on failure, shows a generic error.
                                String result = postData(Sistema.source + "app_comment.php", parametros);
                                if ("REPETIDO".equals(result))
                                    Sistema.showMessage(Html.fromHtml("Repetido"), Html.fromHtml(Application.getContext().getString(R.string.already_comented)));
                                else if ("CORRECTO".equals(result)) {
                                    // Rebuilds the loader so the list picks up the new comment,
                                    // unless the dialog was closed meanwhile (no activity then).
                                    if (isAdded())
                                        tryGetComentariosAsynk();
                                } else
                                    Sistema.showMessage(Html.fromHtml("Error"), Html.fromHtml("Error"));

                                // Posted to the button: a closed dialog has no activity.
                                btnOpenComment.post(new Runnable() {
                                    // Runs on the UI thread. It re-enables the send button and
                                    // clicks the close button, which starts another collapse
                                    // animation.
                                    @Override
                                    public void run() {
                                        btnOpenComment.setEnabled(true);

                                        btnCloseComment.performClick();
                                    }
                                });
                            }
                        }
                    }.start();
                    // The panel collapses right away, without waiting for the reply, and the
                    // button text goes back to the new-comment label.
                    anim = new BigAnimation(lyAddComent, Sistema.FromDP2PX(170), Sistema.FromDP2PX(52), false);
                    btnOpenComment.setText(Html.fromHtml(getString(R.string._new)));
                }
                anim.setDuration(500);
                lyAddComent.startAnimation(anim);
            }
        });

        return root;
    }

    @Override
    protected void postCreate(Bundle savedInstanceState, ViewGroup root) {

    }

    /**
     * Adds each pair to the form in list order and returns the same builder, so the call can chain
     * straight into build().
     */
    public static FormEncodingBuilder fill(FormEncodingBuilder builder, ArrayList<BasicNameValuePair> parametros) {
        for (BasicNameValuePair valor : parametros)
            builder.add(valor.key, valor.value);
        return builder;
    }

    // Posts the parameters as a form and returns the response body, or "" on failure
    public static String postData(String url, ArrayList<BasicNameValuePair> parametros) {
        String result = "";
        try {
            OkHttpClient client = new OkHttpClient();

            FormEncodingBuilder builder = new FormEncodingBuilder();

            RequestBody formBody = fill(builder, parametros).build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            // execute() blocks until the reply arrives, so callers must run postData off the main
            // thread, as the vote and comment handlers do. A non-2xx status and any exception both
            // give an empty string.
            Response response = client.newCall(request).execute();
            result = !response.isSuccessful() ? "" : response.body().string();
        } catch (Exception e) {
            result = "";
        }

        return result;
    }

    /**
     * Removes the shared "comentarios" entry so a closed dialog leaves no loader in the activity's
     * data context.
     */
    @Override
    public void onDestroy() {
        ((MActivity)getActivity()).getDefaultDataContext().remove("comentarios");
        super.onDestroy();
    }

    /**
     * Animates a view's height between 0 and a fixed height: with down true it grows, otherwise it
     * shrinks. For a height of 200 at interpolated time 0.25, the result is 50 going down and 150
     * going up.
     */
    public class DropDownAnim extends Animation {
        private final View view;
        private final int finalHeight;
        private final boolean down;

        public DropDownAnim(View view, int height, boolean down) {
            this.view = view;
            finalHeight = height;
            this.down = down;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            final int newHeight;
            if (down)
                newHeight = (int) (finalHeight * interpolatedTime);
            else
                newHeight = (int) (finalHeight * (1.0f - interpolatedTime));

            // Writes the new height into the layout params and requests a layout on every frame.
            // willChangeBounds returns true because the view's bounds change during the animation.
            view.getLayoutParams().height = newHeight;
            view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * Animates the add-comment panel between startHeight and startHeight plus finalHeight, fading
     * the text container and close button along with it. It reads and changes fields of the
     * enclosing fragment, so it is an inner class.
     */
    public class BigAnimation extends Animation {
        private final View view;
        private final int finalHeight;
        private final int startHeight;
        private final boolean down;

        public BigAnimation(View view, int finalHeight, int startHeight, boolean down) {
            this.view = view;
            this.finalHeight = finalHeight;
            this.startHeight = startHeight;
            this.down = down;


            // The enabled state is chosen from the close button's alpha. At the start, alpha 0
            // means an expansion is beginning, so the controls are enabled; otherwise a collapse
            // is beginning and they are disabled at once. At the end, alpha 1 after an expansion
            // keeps them enabled, and alpha 0 after a collapse keeps them disabled.
            setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (ViewHelper.getAlpha(btnCloseComment) == 0) {
                        btnCloseComment.setEnabled(true);
                        lyAddComentContainer.setEnabled(true);
                        txtComentario.setEnabled(true);
                    } else {
                        btnCloseComment.setEnabled(false);
                        lyAddComentContainer.setEnabled(false);
                        txtComentario.setEnabled(false);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (ViewHelper.getAlpha(btnCloseComment) == 0) {
                        btnCloseComment.setEnabled(false);
                        lyAddComentContainer.setEnabled(false);
                        txtComentario.setEnabled(false);
                    } else {
                        btnCloseComment.setEnabled(true);
                        lyAddComentContainer.setEnabled(true);
                        txtComentario.setEnabled(true);
                    }

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

            final int newHeight;
            ViewHelper.getAlpha(lyAddComentContainer);
            // The height is startHeight plus a share of finalHeight. With 52 and 170 pixels,
            // expanding at time 0.5 gives 52 + 85 = 137. Collapsing at 0.5 gives the same 137,
            // reached on the way down from 222.
            if (down) {
                newHeight = startHeight + (int) (finalHeight * interpolatedTime);

            } else {
                newHeight = startHeight + (int) (finalHeight * (1.0f - interpolatedTime));
                // When collapsing, the time is flipped so the alpha set below runs from 1 to 0
                // while the height shrinks.
                interpolatedTime = (1.0f - interpolatedTime);


            }
            ViewHelper.setAlpha(lyAddComentContainer, interpolatedTime);
            ViewHelper.setAlpha(btnCloseComment, interpolatedTime);


            view.getLayoutParams().height = newHeight;
            view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
