/*
 * Shows the comments of one manga in a dialog, with a collapsible form for writing a new comment
 * or a reply to the comment given through setComentario. showDialog chooses full screen in
 * portrait. postCreate then styles the root, loads the list through a ComentariosLoader wired to
 * four row listeners, and sets up the character counter and the form buttons. The form opens and
 * closes through BigAnimation, whose listener reads the close button's alpha to decide which
 * controls to enable. Votes and new comments go to server scripts through the blocking postData on
 * plain background threads, and results reach the UI through runnables posted to views.
 */
package com.dalmevan.manga_reader;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.autowire.AndroidLayout;
import com.autowire.AndroidView;
import com.jalnenor.BaseDialogFragment;
import com.jalnenor.MActivity;
import com.jalnenor.MButton;
import com.jalnenor.MGridView;
import com.jalnenor.MImageButton;
import com.jalnenor.MImageView;
import com.jalnenor.MTextView;
import com.jalnenor.Tools;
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
 * postCreate uses the annotated view fields directly without assigning them, so they must already
 * be bound from their layout ids when it runs.
 */
@AndroidLayout(R.layout.frg_comentario_detalle)
public class frgComentarios_new extends BaseDialogFragment
{

    /**
     * Returns a bare instance. The comment is supplied afterwards through setComentario, and
     * showDialog then puts the dialog on screen.
     */
    public static frgComentarios_new newInstance()
    {
        return new frgComentarios_new();
    }

    /**
     * The comment this dialog answers, or null. It goes to the adapter to mark rows by the same
     * author, and its id is sent as idorigen when posting. When it is null, idorigen is -1 and the
     * post is a top-level comment.
     */
    CoreManga.Comentarios comentario;

    /**
     * The tag is the current time as text, so each call normally gets a fresh tag, and the remove
     * step only acts if a fragment with that exact tag still exists. Returns this so a caller can
     * keep chaining.
     */
    frgComentarios_new showDialog(FragmentActivity c)
    {
        String id = Sistema.nowExactTimeHuman();
        FragmentTransaction ft = c.getSupportFragmentManager().beginTransaction();
        Fragment prev = c.getSupportFragmentManager().findFragmentByTag(id);
        if (prev != null)
        {
            ft.remove(prev);
        }
        // Putting the transaction on the back stack means popping the stack removes the dialog
        // again.
        ft.addToBackStack(null);
        boolean fullScreen = false;
        // Full screen is chosen only when the width is less than the height. A 720x1280 screen
        // gives full screen, while 1280x720 or a square screen gives a floating dialog.
        Point p = Sistema.getScreenSize();
        if (p.x < p.y)
        {
            fullScreen = true;
        }
        show(ft, id, fullScreen);
        return this;
    }

    /**
     * Must be called before postCreate, because the posted list load hands comentario to the
     * adapter. Returns this for chaining.
     */
    public frgComentarios_new setComentario(CoreManga.Comentarios comentario)
    {
        this.comentario = comentario;
        return this;
    }

    /**
     * Builds a fresh loader and adapter on every call and replaces the list's adapter, so the
     * earlier adapter and its avoidAnimateGif flag are dropped. Posting to listComentarios runs
     * the work on the UI thread, which lets the comment-sending thread call this after a CORRECTO
     * reply.
     */
    private void tryGetComentariosAsynk()
    {
        listComentarios.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Any exception while building or attaching the loader is swallowed, which leaves
                // the list with whatever adapter it had before.
                try
                {
                    // The loader is keyed by manga_id and user_id. It receives the four
                    // fragment-level row listeners, which later look their item up by position in
                    // the attached adapter.
                    final CoreManga.ComentariosLoader comentarioLoader = new CoreManga.ComentariosLoader(manga_id, user_id, "-1");

                    comentarioLoader.upVote = upVote;
                    comentarioLoader.downVote = downVote;
                    comentarioLoader.seeCommments = seeCommments;
                    comentarioLoader.OnClickFicha = OnClickFicha;

                    // Passing comentario lets bindView show the author marker on rows whose
                    // user_id matches the author of the comment being answered.
                    ComentariosAdapter adapter = new ComentariosAdapter(getActivity(), comentario);
                    adapter.setItemsList(comentarioLoader);
                    listComentarios.setAdapter(adapter);

                } catch (Exception e)
                {

                }
            }
        });

    }

    /**
     * These view fields are filled from layout ids by the AndroidView annotation. lyAddComent is
     * also looked up again by id in postCreate.
     */
    @AndroidView(R.id.root)
    LinearLayout lyRoot;
    @AndroidView(R.id.listComentarios)
    MGridView listComentarios;
    @AndroidView(R.id.lbl_frg_comentarios_size)
    public MTextView lblComentarioSize;
    @AndroidView(R.id.txt_frg_comentarios_comentario)
    public EditText txtComentario;

    /**
     * The maximum comment length, used by the LengthFilter and by the counter. The counter turns
     * red above 220 characters, which is 250 minus 30.
     */
    private final int comentarioSize = 250;
    @AndroidView(R.id.btn_iumenucomentarios_new)
    Button btnOpenComment;
    @AndroidView(R.id.btn_iumenucomentarios_closeComment)
    Button btnCloseComment;
    @AndroidView(R.id.lyAddComent)
    LinearLayout lyAddComent;
    @AndroidView(R.id.lyAddComentContainer)
    View lyAddComentContainer;



    private boolean zero = true;



    /**
     * Runs once the view exists. It loads the list, wires the counter, and leaves the add-comment
     * form collapsed with its close button hidden.
     */
    @Override
    protected void postCreate(Bundle savedInstanceState, ViewGroup root)
    {
        // In dialog mode the root gets a card background and a 10-pixel margin on every side. In
        // full screen the layout is left as inflated.
        if (!this.fullScreen && getDialog() != null)
        {
            root.setBackgroundResource(R.drawable.tarjeta6);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.setMargins(10, 10, 10, 10);
            root.setLayoutParams(lp);
        }
        // The load is posted to the list view, so it runs after the rest of this method has set up
        // the form.
        tryGetComentariosAsynk();

        lblComentarioSize.setText("0/" + comentarioSize);
        txtComentario.setText("");
        // The filter cuts input at 250 characters, pasted text included, so the counter never goes
        // past 250/250.
        txtComentario.setFilters(new InputFilter[]{new InputFilter.LengthFilter(comentarioSize)});
        txtComentario.addTextChangedListener(new TextWatcher()
        {
            int curSize = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Reads the whole text length rather than the count argument, so typing, pasting,
                // deleting and replacing all give the true total. For example, 221 characters
                // shows 221/250 in red, while 220 shows 220/250 in black.
                curSize = txtComentario.getText().length();
                lblComentarioSize.setText(curSize + "/" + comentarioSize);
                lblComentarioSize.setTextColor(curSize > (comentarioSize - 30) ? getResources().getColor(R.color.red) : getResources().getColor(R.color.black));
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        txtComentario.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
            }
        });
        // Collapses the form back to its 52dp height over 500 ms and restores the open-button
        // label. The enabled state of the close button, container and text field is then set by
        // BigAnimation's listener.
        btnCloseComment.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                BigAnimation anim = new BigAnimation(lyAddComent, Sistema.FromDP2PX(170), Sistema.FromDP2PX(52), false);
                btnOpenComment.setText(Html.fromHtml(getString(R.string._new)));
                anim.setDuration(500);
                lyAddComent.startAnimation(anim);
            }
        });
        // Starting at alpha 0 and disabled marks the form as collapsed. BigAnimation's listener
        // reads this alpha to tell an expand from a collapse.
        ViewHelper.setAlpha(btnCloseComment, 0);
        btnCloseComment.setEnabled(false);


        lyAddComent = (LinearLayout) root.findViewById(R.id.lyAddComent);
        // The form is shown only when a user is logged in and user_id is empty. Otherwise the
        // whole add-comment area is gone.
        lyAddComent.setVisibility((Application.getInstance().getCurrentUser() != null && "".equals(user_id)) ? View.VISIBLE : View.GONE);

        btnOpenComment.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                try
                {
                    // Clearing focus ends editing in the text field. If nothing has focus, the
                    // call throws and the exception is ignored, so the click still goes on.
                    View current = getActivity().getWindow().getCurrentFocus();
                    current.clearFocus();
                }catch (Exception r){}


                // The decision waits 300 ms. The form height and the text are read when the
                // runnable runs, not at the moment of the click.
                btnOpenComment.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A collapsed form is expanded first; an expanded one sends the comment
                        BigAnimation anim;
                        // The collapsed form is 52dp tall, so a measured height of at most 60dp
                        // counts as collapsed. Expanding grows it to 52 + 170 = 222dp.
                        if (lyAddComent.getMeasuredHeight() <= Sistema.FromDP2PX(60))
                        {
                            anim = new BigAnimation(lyAddComent, Sistema.FromDP2PX(170), Sistema.FromDP2PX(52), true);
                            btnOpenComment.setText(Html.fromHtml(getString(R.string.enviar)));
                        }
                        else
                        {
                            // This check and the length check below return before any animation
                            // starts, so a rejected send leaves the form open with its text
                            // intact.
                            if (Application.getInstance().getCurrentUser() == null)
                            {
                                Sistema.showMessage(Html.fromHtml("Error"), Html.fromHtml(getString(R.string.register_first)));
                                return;

                            }

                            // Fewer than 10 characters is rejected. Together with the 250 filter,
                            // an accepted comment is 10 to 250 characters long.
                            if (txtComentario.getText().toString().length() < 10)
                            {
                                Sistema.showMessage(Html.fromHtml("Error"), Html.fromHtml(getString(R.string.comment_too_short)));
                                return;

                            }

                            // The open button stays disabled until the reply has been handled,
                            // which prevents a second send while the request is in flight.
                            btnOpenComment.setEnabled(false);
                            new Thread(){
                                @Override
                                public void run()
                                {
                                    super.run();
                                    if (Application.getInstance().getCurrentUser() != null)
                                    {
                                        ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
                                        parametros.add(new BasicNameValuePair("app_code", "APP_CODE_PLACEHOLDER"));
                                        parametros.add(new BasicNameValuePair("usuario", Application.getInstance().getCurrentUser()._id.toString()));
                                        parametros.add(new BasicNameValuePair("mangaid", manga_id));
                                        parametros.add(new BasicNameValuePair("comentario", txtComentario.getText().toString()));
                                        // A reply carries the parent comment's id, and a top-level
                                        // comment sends -1.
                                        if (comentario != null)
                                            parametros.add(new BasicNameValuePair("idorigen", comentario.id.toString()));
                                        else
                                            parametros.add(new BasicNameValuePair("idorigen", String.valueOf(-1)));

                                        // postData blocks until the server answers or fails, which
                                        // is why this runs on its own thread rather than the UI
                                        // thread.
                                        String result = postData(Sistema.source + "app_comment.php", parametros);
                                        // The server replies "REPETIDO" for a duplicate and
                                        // "CORRECTO" on success. Anything else, including the
                                        // null postData returns on failure, is shown as an
                                        // error.
                                        if ("REPETIDO".equals(result))
                                        {

                                            Sistema.showMessage(Html.fromHtml("Repetido"), Html.fromHtml(Application.getContext().getString(R.string.already_comented)));

                                        }
                                        else if ("CORRECTO".equals(result))
                                        {
                                            // Reloading rebuilds the whole list through a new
                                            // loader and adapter, so the new comment appears. The
                                            // call posts to the list view, so it is safe to make
                                            // from this thread.
                                            tryGetComentariosAsynk();
                                        }
                                        else
                                        {
                                            Sistema.showMessage(Html.fromHtml("Error"), Html.fromHtml("Error"));
                                        }
                                        // Posted to the button, not the activity: once the dialog
                                        // is closed there is no activity and nothing to reset.
                                        btnOpenComment.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                btnOpenComment.setEnabled(true);
                                                // performClick runs the close handler, which plays
                                                // the collapse animation and puts back the
                                                // open-button label.
                                                btnCloseComment.performClick();
                                            }
                                        });


                                    }
                                }
                            }.start();

                            // The form collapses right after the thread starts, without waiting
                            // for the server. The text stays in the field while the thread still
                            // reads it.
                            anim = new BigAnimation(lyAddComent, Sistema.FromDP2PX(170), Sistema.FromDP2PX(52), false);
                            btnOpenComment.setText(Html.fromHtml(getString(R.string._new)));
                        }
                        anim.setDuration(500);
                        lyAddComent.startAnimation(anim);

                    }
                }, 300);

            }
        });
    }

    /**
     * Animates a view's height between 0 and finalHeight: down makes it grow, and otherwise it
     * shrinks. With finalHeight 200 at interpolated time 0.25, down gives 50 and up gives 150.
     */
    public class DropDownAnim extends Animation
    {
        private final int finalHeight;
        private final View view;
        private final boolean down;

        public DropDownAnim(View view, int finalHeight, boolean down)
        {
            this.view = view;
            this.finalHeight = finalHeight;
            this.down = down;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            // Setting the layout-params height and requesting layout resizes the view on every
            // frame. willChangeBounds returning true reports that the view's bounds change.
            int newHeight = down ? (int) (finalHeight * interpolatedTime) : (int) (finalHeight * (1 - interpolatedTime));
            view.getLayoutParams().height = newHeight;
            view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight)
        {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds()
        {
            return true;
        }
    }


    /**
     * Resizes the add-comment form between startHeight and startHeight plus finalHeight, while
     * fading the form container and the close button together. It is an inner class because its
     * listener toggles the fragment's close button, container and text field.
     */
    public class BigAnimation extends Animation
    {
        private final int finalHeight;
        private final int startHeight;
        private final View view;
        private final boolean down;

        public BigAnimation(View view, int finalHeight, int startHeight, boolean down)
        {
            this.view = view;
            this.finalHeight = finalHeight;
            this.startHeight = startHeight;
            this.down = down;
            // The close button's alpha shows the direction. An alpha of 0 at the start means an
            // expand is beginning, so the controls are enabled at once. Any other alpha means a
            // collapse, so they are disabled for the whole run.
            this.setAnimationListener(new AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    if (ViewHelper.getAlpha(btnCloseComment) == 0)
                    {
                        btnCloseComment.setEnabled(true);
                        lyAddComentContainer.setEnabled(true);
                        txtComentario.setEnabled(true);
                    }
                    else
                    {
                        btnCloseComment.setEnabled(false);
                        lyAddComentContainer.setEnabled(false);
                        txtComentario.setEnabled(false);

                    }
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // After an expand the alpha has reached 1, so the controls stay enabled. After
                    // a collapse it is 0, so they stay disabled until the next expand.
                    if (ViewHelper.getAlpha(btnCloseComment) == 0)
                    {
                        btnCloseComment.setEnabled(false);
                        lyAddComentContainer.setEnabled(false);
                        txtComentario.setEnabled(false);

                    }
                    else
                    {
                        btnCloseComment.setEnabled(true);
                        lyAddComentContainer.setEnabled(true);
                        txtComentario.setEnabled(true);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            // With startHeight 52dp and finalHeight 170dp, an expand at interpolated time 0.5
            // gives 52 + 85 = 137dp and alpha 0.5. A collapse passes through the same height and
            // ends at 52dp with alpha 0.
            int newHeight = 0;
            float alpha = ViewHelper.getAlpha(lyAddComentContainer);
            if (down)
            {
                alpha = interpolatedTime;
                newHeight = startHeight + (int) (finalHeight * interpolatedTime);
            }
            else
            {
                alpha = 1-interpolatedTime;
                newHeight = startHeight + (int) (finalHeight * (1 - interpolatedTime));
            }


            // The container and the close button fade together, so the close button is only
            // visible and reachable while the form is open.
            ViewHelper.setAlpha(lyAddComentContainer,alpha);
            ViewHelper.setAlpha(btnCloseComment,alpha);

            view.getLayoutParams().height = newHeight;
            view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight)
        {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds()
        {
            return true;
        }
    }

    /**
     * Both ids are passed to ComentariosLoader. An empty user_id is also part of the condition for
     * showing the add-comment form.
     */
    String user_id = "";
    String manga_id = "";

    /**
     * Binds CoreManga.Comentarios rows and wires their buttons to votes, detail dialogs and
     * profile dialogs. c is the comment the surrounding dialog is about and may be null.
     * avoidAnimateGif is handed to the avatar loader. It is switched on while a child dialog
     * opened from a row is showing, and switched off when that dialog is destroyed.
     */
    public static class ComentariosAdapter extends Tools.OS.ItemsAdapter<CoreManga.Comentarios>
    {
        CoreManga.Comentarios c;
        private boolean avoidAnimateGif = false;
        public ComentariosAdapter(Context context, CoreManga.Comentarios c)
        {
            super(context);
            this.c = c;
        }

        @Override
        protected View createView(final CoreManga.Comentarios item, int pos, ViewGroup parent, LayoutInflater inflater)
        {

            // Inflated without a parent. bindView finds every child through Tools.ViewHolder, so
            // both methods depend on the row_comentarios ids.
            return inflater.inflate(R.layout.row_comentarios, null);
        }

        @Override
        protected void bindView(final CoreManga.Comentarios item, int pos, View convertView)
        {
            MTextView lblUser = Tools.ViewHolder.get(convertView, R.id.lbl_row_comentarios_user);
            lblUser.setText(item.autor);
            
            MTextView lblFecha = Tools.ViewHolder.get(convertView, R.id.lbl_row_comentarios_fecha);
            lblFecha.setText(item.fecha);
            
            MTextView lblComentario = Tools.ViewHolder.get(convertView, R.id.lbl_row_comentarios_comentario);
            lblComentario.setText(item.comentario);

            MTextView lblComentarios = Tools.ViewHolder.get(convertView, R.id.lbl_row_comentarios_comentarios);
            lblComentarios.setText(item.comments.toString());

            // The reply-count color is green above 100, normal text from 1 to 100, and light gray
            // at 0 or below. So 101 is green and 100 is normal.
            if (item.comments > 100)
            {
                lblComentarios.setTextColor(getContext().getResources().getColor(R.color.green));
            }
            else if (item.comments > 0)
            {
                lblComentarios.setTextColor(getContext().getResources().getColor(R.color.primary_textcolor));

            }
            else
            {
                lblComentarios.setTextColor(getContext().getResources().getColor(R.color.gray_little_light));
            }


            MTextView lblLike = Tools.ViewHolder.get(convertView, R.id.lbl_row_comentarios_like);
            lblLike.setText(item.like.toString());

            MTextView lblDislike = Tools.ViewHolder.get(convertView, R.id.lbl_row_comentarios_dislike);
            lblDislike.setText(item.dislike.toString());

            // The author marker shows when the row's user_id equals c's user_id. The comparison
            // treats two null ids as equal and never calls equals on a null c.user_id.
            if (c != null)
                Tools.ViewHolder.get(convertView, R.id.img_row_comentarios_user_author).setVisibility((c.user_id == null ? item.user_id == null : c.user_id.equals(item.user_id)) ? View.VISIBLE : View.GONE);

            // An idPadre of -1 marks a top-level comment. Any other value is the parent's id and
            // shows the reply icon, which is also the case handled by the row click below.
            if (item.idPadre != -1)
                Tools.ViewHolder.get(convertView, R.id.img_row_comentarios_repsponse).setVisibility(View.VISIBLE);
            else
                Tools.ViewHolder.get(convertView, R.id.img_row_comentarios_repsponse).setVisibility(View.GONE);

            // More than 10 dislikes replaces the text with a fixed notice, so 11 hides it and 10
            // still shows it. The color is set in both branches so a recycled row does not keep
            // the gray.
            if (item.dislike > 10)
            {
                lblComentario.setText("This comment has been hidden by users ( down-vote )");
                lblComentario.setTextColor(getContext().getResources().getColor(R.color.gray_little_light));
            }
            else
            {
                lblComentario.setTextColor(getContext().getResources().getColor(R.color.primary_textcolor));
            }


            MImageButton btn_row_comentarios_comentarios = Tools.ViewHolder.get(convertView, R.id.btn_row_comentarios_comentarios);
            btn_row_comentarios_comentarios.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Pauses GIF animation in the list while the detail dialog is open. The
                    // destroy listener turns it back on.
                    avoidAnimaateGif(true);
                    CoreManga.Comentarios c = item;
                    frgComentario_detalle.newInstance().setComentario(c).showDialog((FragmentActivity) getContext()).setOnDestroyListener(new BaseDialogFragment.OnActivityDestroy()
                    {
                        @Override
                        public void destroy(Object result)
                        {
                            avoidAnimaateGif(false);
                        }
                    });
                }
            });

            MImageButton btn_row_comentarios_like = Tools.ViewHolder.get(convertView, R.id.btn_row_comentarios_like);
            btn_row_comentarios_like.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    CoreManga.Comentarios c = item;
                    // The comment is captured in the thread's own final field, and the request is
                    // sent only when a user is logged in at the moment the thread runs.
                    new Thread()
                    {
                        final CoreManga.Comentarios comentario = c;
                        @Override
                        public void run()
                        {
                            if (Application.getInstance().getCurrentUser() != null)
                            {
                                ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
                                parametros.add(new BasicNameValuePair("app_code", "APP_CODE_PLACEHOLDER"));
                                parametros.add(new BasicNameValuePair("usuario", Application.getInstance().getCurrentUser()._id.toString()));
                                parametros.add(new BasicNameValuePair("id_comentario", comentario.id.toString()));
                                parametros.add(new BasicNameValuePair("like_value", "like"));
                                String result = postData(Sistema.source + "app_like.php", parametros);
                                // Only an empty reply body counts as success and bumps the local
                                // like count. The null that postData returns on failure does not
                                // count. The label shows the new number only when the row is bound
                                // again.
                                if ("".equals(result))
                                {
                                    comentario.like++;
                                }
                            }
                        }
                    }.start();
                }
            });

            MImageButton btn_row_comentarios_dislike = Tools.ViewHolder.get(convertView, R.id.btn_row_comentarios_dislike);
            btn_row_comentarios_dislike.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    CoreManga.Comentarios c = item;
                    new Thread()
                    {
                        final CoreManga.Comentarios comentario = c;
                        @Override
                        public void run()
                        {
                            if (Application.getInstance().getCurrentUser() != null)
                            {
                                ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
                                parametros.add(new BasicNameValuePair("app_code", "APP_CODE_PLACEHOLDER"));
                                parametros.add(new BasicNameValuePair("usuario", Application.getInstance().getCurrentUser()._id.toString()));
                                parametros.add(new BasicNameValuePair("id_comentario", comentario.id.toString()));
                                parametros.add(new BasicNameValuePair("like_value", "dislike"));
                                String result = postData(Sistema.source + "app_like.php", parametros);
                                if ("".equals(result))
                                {
                                    comentario.dislike++;
                                }
                            }
                        }
                    }.start();
                }
            });

            MImageView imagen = Tools.ViewHolder.get(convertView, R.id.img_row_comentarios_user);
            // Because avoidAnimateGif goes to the image loader, toggling it with
            // notifyDataSetChanged rebinds the rows and reloads avatars with or without animation.
            Application.getInstance().tryLoadImage(getContext(), imagen, item.avatar, true, R.drawable.mw_simple, avoidAnimateGif);
            // Shared by the avatar and the user name. It opens the author's profile dialog, full
            // screen in portrait, with a tag of ficha followed by the user id, and pauses GIFs in
            // the list until that dialog is destroyed.
            View.OnClickListener clickVerFicha = new View.OnClickListener()
            {
                final CoreManga.Comentarios c = item;
                @Override
                public void onClick(View view)
                {
                    avoidAnimaateGif(true);


                    boolean fullScreen = false;

                    Point p = Sistema.getScreenSize();
                    if(p.x<p.y){
                        fullScreen = true;
                    }
                    frgUsuario.newInstance(c.user_id.toString()).setOnDestroyListener(new BaseDialogFragment.OnActivityDestroy()
                    {
                        @Override
                        public void destroy(Object result)
                        {
                            avoidAnimaateGif(false);
                        }
                    }).show(((MActivity) getContext()).getSupportFragmentManager().beginTransaction(), "ficha" + c.user_id.toString(),fullScreen);
                }
            };
            imagen.setOnClickListener(clickVerFicha);
            lblUser.setOnClickListener(clickVerFicha);

            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Only replies react to a row click. The parent comment is fetched off the UI
                    // thread, and its detail dialog is shown back on the UI thread. A null result
                    // shows nothing.
                    if (item.idPadre != -1)
                    {
                        new Thread()
                        {
                            @Override
                            public void run()
                            {
                                final CoreManga.Comentarios result = CoreManga.getComentario(item.idPadre.toString());
                                if (result != null)
                                    ((MActivity) getContext()).runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            avoidAnimaateGif(true);
                                            frgComentario_detalle.newInstance().setComentario(result).showDialog((MActivity) getContext()).setOnDestroyListener(new BaseDialogFragment.OnActivityDestroy()
                                            {
                                                @Override
                                                public void destroy(Object result)
                                                {
                                                    avoidAnimaateGif(false);
                                                }
                                            });
                                        }
                                    });

                            }
                        }.start();
                    }
                }
            });
        }

        /**
         * Stores the flag and rebinds the rows only when the value actually changes, so repeated
         * calls with the same value do no work.
         */
        public void avoidAnimaateGif(boolean avoid)
        {
            if (avoidAnimateGif != avoid)
            {
                avoidAnimateGif = avoid;
                notifyDataSetChanged();
            }
        }

    }

    /**
     * These row callbacks go to ComentariosLoader and receive the row position, from which they
     * read the item out of the adapter currently attached. This one opens that comment's detail
     * dialog and pauses GIF animation while the dialog is open.
     */
    private final MButton.OnClickListener seeCommments = new MButton.OnClickListener()
    {
        @Override
        public void onClick(View view, int posicion, String BindingContext, String Binding)
        {
            ComentariosAdapter adapter = (ComentariosAdapter) listComentarios.getAdapter();
            if(adapter != null){
                adapter.avoidAnimaateGif(true);
            }
            CoreManga.Comentarios c = ((ComentariosAdapter) listComentarios.getAdapter()).getItem(posicion);
            frgComentario_detalle.newInstance().setComentario(c).showDialog(getActivity()).setOnDestroyListener(new BaseDialogFragment.OnActivityDestroy()
            {
                @Override
                public void destroy(Object result)
                {
                    // The adapter is read again here because a reload may have replaced it while
                    // the detail dialog was open. The flag is then cleared on whichever adapter is
                    // attached now.
                    ComentariosAdapter adapter = (ComentariosAdapter) listComentarios.getAdapter();
                    if(adapter != null){
                        adapter.avoidAnimaateGif(false);
                    }
                }
            });
        }
    };

    /**
     * Opens the same profile dialog as the adapter's avatar click, full screen in portrait. It
     * uses getFragmentManager and does not pause GIF animation.
     */
    private final MButton.OnClickListener OnClickFicha = new MButton.OnClickListener()
    {
        @Override
        public void onClick(View view, int posicion, String BindingContext, String Binding)
        {

            boolean fullScreen = false;


            Point p = Sistema.getScreenSize();
            if(p.x<p.y){
                fullScreen = true;
            }

            CoreManga.Comentarios c = ((ComentariosAdapter) listComentarios.getAdapter()).getItem(posicion);
            frgUsuario.newInstance(c.user_id.toString()).show(getFragmentManager().beginTransaction(), "ficha" + c.user_id.toString(),fullScreen);
        }
    };

    /**
     * Sends a like for the row's comment on a background thread, only when a user is logged in.
     * The local like count rises only when the reply body is empty.
     */
    private final MButton.OnClickListener upVote = new MButton.OnClickListener()
    {
        @Override
        public void onClick(View view, int posicion, String BindingContext, String Binding)
        {
            final CoreManga.Comentarios c = ((ComentariosAdapter) listComentarios.getAdapter()).getItem(posicion);
            new Thread()
            {
                final CoreManga.Comentarios comentario = c;

                @Override
                public void run()
                {
                    if (Application.getInstance().getCurrentUser() != null)
                    {
                        ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
                        parametros.add(new BasicNameValuePair("app_code", "APP_CODE_PLACEHOLDER"));
                        parametros.add(new BasicNameValuePair("usuario", Application.getInstance().getCurrentUser()._id.toString()));
                        parametros.add(new BasicNameValuePair("id_comentario", comentario.id.toString()));
                        parametros.add(new BasicNameValuePair("like_value", "like"));
                        String result = postData(Sistema.source + "app_like.php", parametros);
                        if ("".equals(result))
                        {
                            comentario.like++;
                        }
                    }
                }
            }.start();
        }
    };

    /**
     * Sends a dislike the same way. The local dislike count rises only on an empty reply body, and
     * it feeds the more-than-10 hiding rule the next time the row is bound.
     */
    private final MButton.OnClickListener downVote = new MButton.OnClickListener()
    {
        @Override
        public void onClick(View view, int posicion, String BindingContext, String Binding)
        {
            final CoreManga.Comentarios c = ((ComentariosAdapter) listComentarios.getAdapter()).getItem(posicion);
            new Thread()
            {
                final CoreManga.Comentarios comentario = c;

                @Override
                public void run()
                {
                    if (Application.getInstance().getCurrentUser() != null)
                    {
                        ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
                        parametros.add(new BasicNameValuePair("app_code", "APP_CODE_PLACEHOLDER"));
                        parametros.add(new BasicNameValuePair("usuario", Application.getInstance().getCurrentUser()._id.toString()));
                        parametros.add(new BasicNameValuePair("id_comentario", comentario.id.toString()));
                        parametros.add(new BasicNameValuePair("like_value", "dislike"));
                        String result = postData(Sistema.source + "app_like.php", parametros);
                        if ("".equals(result))
                        {
                            comentario.dislike++;
                        }
                    }
                }

            }.start();
        }
    };


    /**
     * Adds every pair to the builder in list order and returns that same builder. An empty list
     * adds nothing, which gives an empty form body.
     */
    public static FormEncodingBuilder fill(FormEncodingBuilder builder, ArrayList<BasicNameValuePair> parametros)
    {
        for (BasicNameValuePair valor : parametros)
        {
            builder.add(valor.key, valor.value);
        }
        return builder;
    }

    /**
     * Any exception or non-2xx status returns null, so callers can tell a failure from a
     * successful reply with an empty body.
     */
    public static String postData(String url, ArrayList<BasicNameValuePair> parametros)
    {
        // The starting empty string is always replaced, either by the body or by null. The call
        // blocks and must run off the Android main thread, because a network call there throws and
        // would end up as null through the catch.
        String result = "";

        try
        {
            OkHttpClient client = new OkHttpClient();
            FormEncodingBuilder builder = new FormEncodingBuilder();
            fill(builder,parametros);
            RequestBody formBody = builder.build();
            Request request = new Request.Builder().url(url).post(formBody).build();
            // A new client is created for each request. The fields are sent form-encoded in the
            // order they appear in the list.
            Response response = client.newCall(request).execute();
            // A non-2xx status returns null instead of the body.
            result = (response.isSuccessful()?response.body().string():null);
        }
        catch (Exception e)
        {
            result = null;
        }

        return result;
    }
}
