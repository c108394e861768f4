/*
 * Shows one comment thread in a dialog: a header card for the root comment, a list of its replies,
 * and a reply form that expands and collapses. postCreate fills the header and starts three loads:
 * the linked manga on thGetManga, the avatars of users who liked the comment through
 * CoreManga.getLikesAsync, and the replies through tryGetComentariosAsynk. Network work and
 * postData calls run on worker threads, and the results are posted back to views or to the UI
 * thread. The reply form is a height animation on lyAddComent, and the alpha of btnCloseComment
 * serves as the record of whether it is open. postData and fill send form-encoded POSTs, and the
 * vote, reply and send handlers all go through them.
 */
package com.dalmevan.manga_reader;

import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageView;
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
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.resource.gif.GifDrawableTransformation;
import com.nineoldandroids.view.ViewHelper;
import com.dalmevan.manga_reader.masters.BasicNameValuePair;
import com.dalmevan.manga_reader.masters.CoreManga;
import com.dalmevan.manga_reader.masters.MThread;
import com.dalmevan.manga_reader.masters.Sistema;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.ArrayList;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

@AndroidLayout(R.layout.frg_comentario_detalle)
public class frgComentario_detalle extends BaseDialogFragment {

    /**
     * Animates a view's height from startHeight to startHeight + finalHeight, or back down, and
     * fades the reply container and the close button with it. finalHeight is the extra height
     * added, not the end height. With 52dp and 170dp as used here, expanding goes from 52dp to
     * 222dp.
     */
    public class BigAnimation extends Animation {
        private final View view;
        private final int finalHeight;
        private final boolean down;
        private final int startHeight;

        public BigAnimation(View view, int finalHeight, int startHeight, final boolean down) {
            this.view = view;
            this.finalHeight = finalHeight;
            this.startHeight = startHeight;
            this.down = down;

            // Treats btnCloseComment's alpha as the form state, where 0 means collapsed. Opening
            // starts at alpha 0 and ends at 1, so the controls are enabled at the start and stay
            // enabled. Closing starts at alpha 1 and ends at 0, so they are disabled at once and
            // stay disabled. The controls can therefore be used only while the form is opening or
            // open.
            setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (ViewHelper.getAlpha(frgComentario_detalle.this.btnCloseComment) == 0) {
                        frgComentario_detalle.this.btnCloseComment.setEnabled(true);
                        frgComentario_detalle.this.lyAddComentContainer.setEnabled(true);
                        frgComentario_detalle.this.txtComentario.setEnabled(true);
                    } else {
                        frgComentario_detalle.this.btnCloseComment.setEnabled(false);
                        frgComentario_detalle.this.lyAddComentContainer.setEnabled(false);
                        frgComentario_detalle.this.txtComentario.setEnabled(false);
                    }
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (ViewHelper.getAlpha(frgComentario_detalle.this.btnCloseComment) == 0) {
                        frgComentario_detalle.this.btnCloseComment.setEnabled(false);
                        frgComentario_detalle.this.lyAddComentContainer.setEnabled(false);
                        frgComentario_detalle.this.txtComentario.setEnabled(false);
                    } else {
                        frgComentario_detalle.this.btnCloseComment.setEnabled(true);
                        frgComentario_detalle.this.lyAddComentContainer.setEnabled(true);
                        frgComentario_detalle.this.txtComentario.setEnabled(true);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // The value read here is overwritten in both branches below; the alpha always follows
            // interpolatedTime.
            float alpha = ViewHelper.getAlpha(frgComentario_detalle.this.lyAddComentContainer);
            int newHeight;
            // Expanding: at interpolatedTime 0.5 with 52dp and 170dp, the height is 52 + 85 =
            // 137dp and the alpha is 0.5.
            if (down) {
                newHeight = startHeight + (int) (finalHeight * interpolatedTime);
                alpha = interpolatedTime;
            } else {
                // Collapsing mirrors the expanding case: at interpolatedTime 0.25 the height is 52
                // + 127 = 179dp (in px after conversion) and the alpha is 0.75.
                newHeight = startHeight + (int) (finalHeight * (1 - interpolatedTime));
                alpha = 1 - interpolatedTime;
            }
            ViewHelper.setAlpha(frgComentario_detalle.this.lyAddComentContainer, alpha);
            ViewHelper.setAlpha(frgComentario_detalle.this.btnCloseComment, alpha);
            // The height is written straight into the existing layout params, and each frame asks
            // for a new layout; willChangeBounds returning true tells the framework the bounds
            // change.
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
     * Height-only animation from 0 to finalHeight, or from finalHeight to 0, with no fade and no
     * enabling of controls. With finalHeight 200 at interpolatedTime 0.25, the height is 50 going
     * down and 150 going up.
     */
    public class DropDownAnim extends Animation {
        private final View view;
        private final int finalHeight;
        private final boolean down;

        public DropDownAnim(View view, int finalHeight, boolean down) {
            this.view = view;
            this.finalHeight = finalHeight;
            this.down = down;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            int newHeight;
            if (down) {
                newHeight = (int) (finalHeight * interpolatedTime);
            } else {
                newHeight = (int) (finalHeight * (1 - interpolatedTime));
            }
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
     * Builds the row listeners that tryGetComentariosAsynk hands to every loader. They look up
     * listComentarios only when clicked, so it does not matter that the views do not exist yet
     * when the constructor runs.
     */
    public frgComentario_detalle() {
        this.upVote = new MButton.OnClickListener() {
            @Override
            public void onClick(View v, int posicion, String BindingContext, String Binding) {
                // posicion indexes the current adapter. The item is resolved on the UI thread and
                // captured in a final field before the worker thread starts.
                CoreManga.Comentarios c = ((ComentariosAdapter) listComentarios.getAdapter()).getItem(posicion);
                new Thread() {
                    final CoreManga.Comentarios comentario = c;

                    final public void run() {
                        // When no user is logged in, the thread ends without sending anything.
                        // Otherwise it POSTs a "like" for this comment through the blocking
                        // postData.
                        if (Application.getInstance().getCurrentUser() != null) {
                            ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
                            parametros.add(new BasicNameValuePair("app_code", "YOUR_APP_CODE"));
                            parametros.add(new BasicNameValuePair("usuario", Application.getInstance().getCurrentUser()._id.toString()));
                            parametros.add(new BasicNameValuePair("id_comentario", comentario.id.toString()));
                            parametros.add(new BasicNameValuePair("like_value", "like"));

                            String result = postData(Sistema.source + "app_like.php", parametros);

                            // The local counter goes up only when the server body is the empty
                            // string. A null from postData (HTTP failure or exception) or any
                            // other text leaves it unchanged.
                            if ("".equals(result)) {
                                comentario.like++;
                            }
                        }
                    }
                }.start();
            }
        };
        this.OnClickFicha = new MButton.OnClickListener() {
            @Override
            public void onClick(View v, int posicion, String BindingContext, String Binding) {
                CoreManga.Comentarios c = ((ComentariosAdapter) listComentarios.getAdapter()).getItem(posicion);

                // Portrait screens, where width is less than height, open the profile full screen:
                // 1080x1920 does, 1920x1080 does not.
                Point screen = Sistema.getScreenSize();
                boolean fullScreen = false;
                if (screen.x < screen.y) fullScreen = true;

                frgUsuario.newInstance(c.user_id.toString())
                        .show(getFragmentManager().beginTransaction(), "ficha" + c.user_id.toString(), fullScreen);
            }
        };
        // Same flow as upVote, but sends "dislike" and bumps the dislike counter.
        this.downVote = new MButton.OnClickListener() {
            @Override
            public void onClick(View v, int posicion, String BindingContext, String Binding) {
                CoreManga.Comentarios c = ((ComentariosAdapter) listComentarios.getAdapter()).getItem(posicion);
                new Thread() {
                    final CoreManga.Comentarios comentario = c;

                    final public void run() {
                        if (Application.getInstance().getCurrentUser() != null) {
                            ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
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
        this.seeCommments = new MButton.OnClickListener() {
            @Override
            public void onClick(View v, int posicion, String BindingContext, String Binding) {
            }
        };
    }

    /**
     * Besides closing the form, this button's alpha marks its state for BigAnimation and is 0
     * while the form is collapsed.
     */
    @AndroidView(R.id.btn_iumenucomentarios_closeComment)
    Button btnCloseComment;
    @AndroidView(R.id.btn_iumenucomentarios_new)
    Button btnOpenComment;
    @AndroidView(R.id.lyAddComent)
    LinearLayout lyAddComent;
    @AndroidView(R.id.lyAddComentContainer)
    View lyAddComentContainer;
    /**
     * Maximum reply length. The LengthFilter and the "n/250" counter both use it.
     */
    private final int comentarioSize = 250;
    @AndroidView(R.id.lbl_frg_comentarios_size)
    public MTextView lblComentarioSize;
    @AndroidView(R.id.txt_frg_comentarios_comentario)
    public EditText txtComentario;

    private com.jalnenor.MButton.OnClickListener upVote;
    private com.jalnenor.MButton.OnClickListener OnClickFicha;
    private com.jalnenor.MButton.OnClickListener downVote;

    /**
     * Returns a bare instance. Callers chain setComentario and then showDialog, as the reply
     * button in ComentariosAdapter does.
     */
    public static frgComentario_detalle newInstance() {
        return new frgComentario_detalle();
    }

    /**
     * Shows the dialog under a tag built from the current time and removes any fragment already
     * using that tag. The transaction goes on the back stack, so Back pops it. Returning this lets
     * callers chain setOnDestroyListener.
     */
    frgComentario_detalle showDialog(FragmentActivity c) {
        String id = Sistema.nowExactTimeHuman();
        FragmentTransaction ft = c.getSupportFragmentManager().beginTransaction();
        Fragment prev = c.getSupportFragmentManager().findFragmentByTag(id);
        if (prev != null) ft.remove(prev);
        ft.addToBackStack(null);

        boolean fullScreen = false;
        Point screen = Sistema.getScreenSize();
        if (screen.x < screen.y) fullScreen = true;

        show(ft, id, fullScreen);
        return this;
    }

    /**
     * The root comment shown in the header. postCreate dismisses the dialog when it is null.
     */
    CoreManga.Comentarios comentario;
    /**
     * Worker that loads the linked manga; dismiss and onDestroy interrupt it.
     */
    Thread thGetManga;

    @AndroidView(R.id.listComentarios)
    MGridView listComentarios;

    public frgComentario_detalle setComentario(CoreManga.Comentarios comentario) {
        this.comentario = comentario;
        return this;
    }

    private boolean zero = true;

    /**
     * Builds a fresh loader and adapter on each call and replaces the list's adapter. Posting to
     * listComentarios runs the work on the UI thread, which lets the send thread call this after a
     * "CORRECTO" reply. Any exception is swallowed and leaves the old list in place.
     */
    private void tryGetComentariosAsynk() {
        listComentarios.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The loader is keyed by the root comment's id, and the row listeners are
                    // copied onto it so each row's buttons use them.
                    CoreManga.ComentariosLoader comentarioLoader = new CoreManga.ComentariosLoader(
                            "",
                            "",
                            comentario.id.toString());
                    comentarioLoader.upVote = upVote;
                    comentarioLoader.downVote = downVote;
                    comentarioLoader.seeCommments = seeCommments;
                    comentarioLoader.OnClickFicha = OnClickFicha;

                    // The adapter keeps the root comment so it can mark replies written by the
                    // same author.
                    ComentariosAdapter adapter = new ComentariosAdapter(getActivity(), comentario);
                    adapter.setItemsList(comentarioLoader);
                    listComentarios.setAdapter(adapter);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    protected void postCreate(Bundle savedInstanceState, final ViewGroup root) {
        // The dismiss is posted rather than called directly, so it runs after postCreate has
        // returned.
        if (comentario == null) {
            root.post(new Runnable() {
                @Override
                public void run() {
                    frgComentario_detalle.this.dismiss();
                }
            });
        } else {
            // Outside full screen, the dialog gets a card background and 10px margins; these are
            // raw pixels, not dp.
            if (!fullScreen) {
                root.setBackgroundResource(R.drawable.tarjeta6);

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.FILL_PARENT,
                        FrameLayout.LayoutParams.FILL_PARENT);
                lp.setMargins(10, 10, 10, 10);
                root.setLayoutParams(lp);
            }

            // Inflated without a parent and later added as the list header, so it scrolls together
            // with the replies.
            View header = getActivity().getLayoutInflater().inflate(R.layout.comentario_header, null);

            MTextView lblUser = (MTextView) header.findViewById(R.id.lbl_comentario_header_user);
            lblUser.setText(comentario.autor);

            MTextView lblFecha = (MTextView) header.findViewById(R.id.lbl_comentario_header_fecha);
            lblFecha.setText(comentario.fecha);

            MTextView lblComentario = (MTextView) header.findViewById(R.id.lbl_comentario_header_comentario);
            lblComentario.setText(comentario.comentario);

            MTextView lblComentarios = (MTextView) header.findViewById(R.id.lbl_comentario_header_comentarios);
            lblComentarios.setText(comentario.comments.toString());

            MTextView lblLike = (MTextView) header.findViewById(R.id.lbl_comentario_header_like);
            lblLike.setText(comentario.like.toString());

            MTextView lblDisLike = (MTextView) header.findViewById(R.id.lbl_comentario_header_dislike);
            lblDisLike.setText(comentario.dislike.toString());

            MTextView lblLikes = (MTextView) header.findViewById(R.id.lbl_comentario_header_likes);
            lblLikes.setText(comentario.like.toString());

            final ViewGroup lyManga = (ViewGroup) header.findViewById(R.id.ly_comentario_header_manga);

            //MANGA
            if (comentario.mangaid != -1) {

                thGetManga = new MThread() {
                    @Override
                    public void run() {
                        try {
                            // Runs the network load on the worker and posts the result to lyManga
                            // so the views are updated on the UI thread. A null manga or any
                            // exception leaves the block untouched.
                            final CoreManga manga = CoreManga.getMangaOnline(comentario.mangaid, this);
                            if (manga != null) lyManga.post(new Runnable() {
                                @Override
                                public void run() {
                                    MTextView lblTitulo = (MTextView) lyManga.findViewById(R.id.lblTitulo);
                                    lblTitulo.setText(manga.titulo);
                                    MTextView lblAutor = (MTextView) lyManga.findViewById(R.id.lblAutor);
                                    lblAutor.setText(manga.autor);
                                    MTextView lblGeneros = (MTextView) lyManga.findViewById(R.id.lblGeneros);
                                    lblGeneros.setText(manga.generos);
                                    MTextView lblCapitulos = (MTextView) lyManga.findViewById(R.id.lbl_comentario_header_manga_capitulos);
                                    lblCapitulos.setText(manga.ultimoCapitulo.toString());
                                    MTextView lblPuntuacion = (MTextView) lyManga.findViewById(R.id.lblPuntuacion);
                                    lblPuntuacion.setText(manga.puntuacion);
                                    ImageView imgCover = (ImageView) lyManga.findViewById(R.id.imgCover);
                                    // Skips Glide's memory cache and keeps the original download
                                    // in the disk cache.
                                    Glide.with(getActivity())
                                            .load(manga.imagen)
                                            .skipMemoryCache(true)
                                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                            .into(imgCover);

                                    // A click stores the manga as the current one in Application
                                    // and then opens iuMenuManga from the hosting MActivity. Any
                                    // failure there is swallowed.
                                    lyManga.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Application.getInstance().setMangaActual(manga);
                                            ((MActivity) getContext()).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Intent intent = new Intent(getContext(), iuMenuManga.class);
                                                        ((MActivity) getContext()).startActivityForResult(intent, 555);
                                                        ((MActivity) getContext()).overridePendingTransition(R.anim.slide_up_back, R.anim.slide_down_back);
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            });
                                        }
                                    });
                                    lyManga.setVisibility(ViewGroup.VISIBLE);
                                }
                            });
                        } catch (Exception e) {
                        }
                    }
                };
                // Kept in thGetManga so that dismiss and onDestroy can interrupt it.
                thGetManga.start();
            }


            //LIKES
            int hasta = comentario.like;
            // At most 7 avatar placeholders: 12 likes give 7, 3 likes give 3, and zero or negative
            // counts give none.
            if (hasta > 7) hasta = 7;
            final LinearLayout lyLikes = (LinearLayout) header.findViewById(R.id.ly_comentario_header_likes);
            LayoutInflater li = LayoutInflater.from(this.getContext());
            for (int i = 0; i < hasta; i++) {
                FrameLayout parent = (FrameLayout) li.inflate(R.layout.img_like_user, null);

                // Each placeholder is a 30dp square with a 10px right margin.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Sistema.FromDP2PX(30), Sistema.FromDP2PX(30));
                lp.setMargins(0, 0, 10, 0);
                parent.setLayoutParams(lp);

                lyLikes.addView(parent);
            }

            // Fills the placeholders once the likers arrive. The callback switches to the UI
            // thread before it touches any views.
            CoreManga.getLikesAsync(comentario.id, new CoreManga.ComentariosLikesListener() {
                @Override
                public void onComentariosLikes(final ArrayList<CoreManga.ComentariosLikes> likes) {
                    frgComentario_detalle.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any exception ends the pass, and placeholders not yet reached keep
                            // no avatar and no click handler.
                            try {
                                for (int i = 0; i < lyLikes.getChildCount(); i++) {
                                    final CoreManga.ComentariosLikes like = likes.get(i);
                                    FrameLayout parent = ((FrameLayout) lyLikes.getChildAt(i + 2));
                                    final MImageView img = (MImageView) parent.getChildAt(0);
                                    // The like is stored as the view's tag, and the click listener
                                    // reads it back from the clicked view.
                                    parent.setTag(like);
                                    parent.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // The URL is trimmed and lowercased before the
                                                // suffix check, so "Face.GIF " counts as a GIF.
                                                if (like.avatar.toLowerCase().trim().endsWith(".gif")) {
                                                    CropCircleTransformation cropCircleTransformation = new CropCircleTransformation(getContext());
                                                    // GIF avatars get a circle crop per frame, backed by
                                                    // a bitmap pool of 10 * 1024 * 1024 = 10,485,760
                                                    // bytes created for each avatar.
                                                    BitmapPool bitmapPool = new LruBitmapPool(10 * 1024 * 1024);
                                                    Glide.with(frgComentario_detalle.this.getActivity())
                                                            .load(like.avatar)
                                                            .asGif()
                                                            .transform(new GifDrawableTransformation(cropCircleTransformation, bitmapPool))
                                                            .skipMemoryCache(true)
                                                            .placeholder(R.drawable.mw_simple)
                                                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                                            .into(img);
                                                } else {
                                                    Glide.with(frgComentario_detalle.this.getActivity())
                                                            .load(like.avatar)
                                                            .bitmapTransform(new CropCircleTransformation(frgComentario_detalle.this.getContext()))
                                                            .placeholder(R.drawable.mw_simple)
                                                            .skipMemoryCache(true)
                                                            .into(img);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    parent.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            CoreManga.ComentariosLikes like = (CoreManga.ComentariosLikes) view.getTag();

                                            boolean fullScreen = false;
                                            Point screen = Sistema.getScreenSize();
                                            if (screen.x < screen.y) fullScreen = true;

                                            frgUsuario.newInstance(like.id.toString())
                                                    .show(getFragmentManager().beginTransaction(), "ficha" + like.id.toString(), fullScreen);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            });

            //AVATAR USUARIO
            final MImageView imagen = (MImageView) header.findViewById(R.id.img_comentario_header_user);
            // Added before tryGetComentariosAsynk runs below, so the header is in place when the
            // adapter is set.
            listComentarios.addHeaderView(header);
            // Posted so the avatar loads after the header is attached to the list.
            imagen.post(new Runnable() {
                public void run() {
                    Application.getInstance().tryLoadImage(
                            getActivity(),
                            imagen,
                            comentario.avatar,
                            true, R.drawable.mw_simple,
                            false);
                }
            });

            // While the author's profile is open, the adapter stops animating GIF avatars; the
            // destroy listener turns animation back on. With no adapter yet, the click does
            // nothing.
            imagen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        final ComentariosAdapter adapter = (ComentariosAdapter) listComentarios.getAdapter();
                        if (adapter != null) {
                            adapter.avoidAnimaateGif(true);

                            boolean fullScreen = false;
                            Point screen = Sistema.getScreenSize();
                            if (screen.x < screen.y) fullScreen = true;
                            frgUsuario.newInstance(comentario.user_id.toString())
                                    .setOnDestroyListener(new OnActivityDestroy() {
                                        @Override
                                        public void destroy(Object result) {
                                            try {
                                                adapter.avoidAnimaateGif(false);
                                            } catch (Exception e) {
                                            }
                                        }
                                    })
                                    .show(((MActivity) getContext()).getSupportFragmentManager().beginTransaction(), "ficha" + comentario.user_id.toString(), fullScreen);
                        }
                    } catch (Exception e) {
                    }
                }
            });

            //get comentarios asynck
            tryGetComentariosAsynk();

            //HEADER ABAJO
            lblComentarioSize.setText("0/" + String.valueOf(comentarioSize));
            // Starts empty, and the LengthFilter stops input beyond 250 characters.
            txtComentario.setText("");
            txtComentario.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(comentarioSize)
            });
            txtComentario.addTextChangedListener(new TextWatcher() {
                int curSize = 0;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Reads the whole field after each change; the counter shows, for example,
                    // "37/250".
                    curSize = txtComentario.getText().length();
                    lblComentarioSize.setText(curSize + "/" + String.valueOf(comentarioSize));
                    // Above 220 characters (250 - 30) the counter turns red: 221 is red, 220 is
                    // black.
                    lblComentarioSize.setTextColor(curSize > comentarioSize - 30 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.black));
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            txtComentario.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                }
            });

            // Collapses the form from 222dp back to 52dp and resets the open/send button's label.
            btnCloseComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BigAnimation anim;

                    anim = new BigAnimation(lyAddComent, Sistema.FromDP2PX(170), Sistema.FromDP2PX(52), false);
                    btnOpenComment.setText(Html.fromHtml(getString(R.string._new)));

                    anim.setDuration(500);
                    lyAddComent.startAnimation(anim);
                }
            });
            // Puts the form in its collapsed state, with the close button invisible and disabled,
            // to match BigAnimation's alpha check.
            ViewHelper.setAlpha(btnCloseComment, 0);
            btnCloseComment.setEnabled(false);

            // Looks the form up again from root and overwrites the field. The close listener above
            // reads the field only at click time.
            lyAddComent = (LinearLayout) root.findViewById(R.id.lyAddComent);
            // The form is shown only to a logged-in user while user_id is empty.
            lyAddComent.setVisibility(Application.getInstance().getCurrentUser() != null && "".equals(user_id) ? View.VISIBLE : View.GONE);
            // One button with two roles. When the form is collapsed it expands it; when expanded
            // it validates and sends the reply.
            btnOpenComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // When no view has focus, the resulting exception is swallowed.
                        frgComentario_detalle.this.getActivity().getWindow().getCurrentFocus().clearFocus();
                    } catch (Exception e) {
                    }
                    // Waits 300 ms before measuring and animating the form.
                    btnOpenComment.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BigAnimation anim;
                            // 60dp separates the collapsed height of 52dp from the expanded height
                            // of 222dp.
                            if (lyAddComent.getMeasuredHeight() <= Sistema.FromDP2PX(60)) {
                                anim = new BigAnimation(lyAddComent, Sistema.FromDP2PX(170), Sistema.FromDP2PX(52), true);
                                btnOpenComment.setText(Html.fromHtml(getString(R.string.enviar)));
                            } else {
                                if (Application.getInstance().getCurrentUser() == null) {
                                    Sistema.showMessage(Html.fromHtml("Error"), Html.fromHtml(getString(R.string.register_first)));
                                    return;
                                }

                                // Replies need at least 10 characters; with the filter, valid
                                // lengths are 10 to 250.
                                if (txtComentario.getText().toString().length() < 10) {
                                    Sistema.showMessage(Html.fromHtml("Error"), Html.fromHtml(getString(R.string.comment_too_short)));
                                    return;
                                }

                                // Disabled until the send thread posts back, so a second tap
                                // cannot send the reply twice.
                                btnOpenComment.setEnabled(false);
                                //EVITAMOS DOBLE PUBLICACION
                                new Thread() {
                                    public void run() {
                                        super.run();
                                        // Sends the reply with mangaid "-1" and idorigen set to
                                        // the root comment's id.
                                        if (Application.getInstance().getCurrentUser() != null) {
                                            ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
                                            parametros.add(new BasicNameValuePair("app_code", "YOUR_APP_CODE"));
                                            parametros.add(new BasicNameValuePair("usuario", Application.getInstance().getCurrentUser()._id.toString()));
                                            parametros.add(new BasicNameValuePair("mangaid", "-1"));
                                            parametros.add(new BasicNameValuePair("comentario", txtComentario.getText().toString()));
                                            parametros.add(new BasicNameValuePair("idorigen", comentario.id.toString()));

                                            String result = postData(Sistema.source + "app_comment.php", parametros);
                                            // "REPETIDO" shows the already-commented message,
                                            // "CORRECTO" reloads the replies, and anything else,
                                            // including null, shows a generic error.
                                            if ("REPETIDO".equals(result)) {
                                                Sistema.showMessage(Html.fromHtml("Repetido"),
                                                        Html.fromHtml(Application.getContext().getString(R.string.already_comented)));
                                            } else {
                                                if ("CORRECTO".equals(result)) {
                                                    tryGetComentariosAsynk();
                                                } else {
                                                    Sistema.showMessage(Html.fromHtml("Error"),
                                                            Html.fromHtml("Error"));
                                                }
                                            }
                                            // Posted to the button: a closed dialog has no activity.
                                            btnOpenComment.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Re-enables sending and runs the close button's
                                                    // handler.
                                                    btnOpenComment.setEnabled(true);
                                                    btnCloseComment.performClick();
                                                }
                                            });
                                        }
                                    }
                                }.start();
                                // The collapse starts right away and does not wait for the
                                // server's answer.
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
    }

    /**
     * Binds each reply row. It also keeps a flag that pauses GIF avatars while a dialog opened
     * from a row is showing.
     */
    public static class ComentariosAdapter extends Tools.OS.ItemsAdapter<CoreManga.Comentarios> {

        /**
         * The root comment, used to mark replies written by its author.
         */
        CoreManga.Comentarios c;
        /**
         * Passed to tryLoadImage as its last argument for every avatar bound.
         */
        private boolean avoidAnimateGif = false;

        public ComentariosAdapter(Context context, CoreManga.Comentarios c) {
            super(context);
            this.c = c;
        }

        @Override
        protected View createView(CoreManga.Comentarios item, int pos, ViewGroup parent, LayoutInflater inflater) {
            return inflater.inflate(R.layout.row_comentarios, null);
        }

        /**
         * Refreshes the rows only when the flag actually changes, so repeated calls with the same
         * value cost nothing.
         */
        public void avoidAnimaateGif(boolean avoid) {
            if (avoidAnimateGif != avoid) {
                avoidAnimateGif = avoid;
                notifyDataSetChanged();
            }
        }

        @Override
        protected void bindView(final CoreManga.Comentarios item, int pos, View convertView) {
            MTextView lblUser = com.jalnenor.Tools.ViewHolder.get(convertView, R.id.lbl_row_comentarios_user);
            lblUser.setText(item.autor);

            MTextView lblFecha = com.jalnenor.Tools.ViewHolder.get(convertView, R.id.lbl_row_comentarios_fecha);
            lblFecha.setText(item.fecha);

            MTextView lblComentario = com.jalnenor.Tools.ViewHolder.get(convertView, R.id.lbl_row_comentarios_comentario);
            lblComentario.setText(item.comentario);

            MTextView lblComentarios = com.jalnenor.Tools.ViewHolder.get(convertView, R.id.lbl_row_comentarios_comentarios);
            lblComentarios.setText(item.comments.toString());
            // The reply count is green above 100, uses the primary colour from 1 to 100, and is
            // gray at 0 or below; 101 is green and 100 is not.
            if (item.comments > 100) {
                lblComentarios.setTextColor(getContext().getResources().getColor(R.color.green));
            } else {
                if (item.comments > 0)
                    lblComentarios.setTextColor(getContext().getResources().getColor(R.color.primary_textcolor));
                else lblComentarios.setTextColor(getContext().getResources().getColor(R.color.gray_little_light));
            }

            MTextView lblLike = com.jalnenor.Tools.ViewHolder.get(convertView, R.id.lbl_row_comentarios_like);
            lblLike.setText(item.like.toString());

            MTextView lblDislike = com.jalnenor.Tools.ViewHolder.get(convertView, R.id.lbl_row_comentarios_dislike);
            lblDislike.setText(item.dislike.toString());

            // The author badge shows only when the row's user_id equals the root comment's
            // user_id; a null root user_id hides it.
            if (c != null) {
                View imgAutor = com.jalnenor.Tools.ViewHolder.get(convertView, R.id.img_row_comentarios_user_author);
                imgAutor.setVisibility(c.user_id != null && c.user_id.equals(item.user_id) ? View.VISIBLE : View.GONE);
            }

            // More than 10 dislikes replace the text set above: 11 hides it and 10 shows it. This
            // has to follow the earlier setText so that it overrides it.
            if (item.dislike > 10) {
                lblComentario.setText("This comment has been hidden by users ( downvote )");
                lblComentario.setTextColor(getContext().getResources().getColor(R.color.gray_little_light));
            } else {
                lblComentario.setTextColor(getContext().getResources().getColor(R.color.primary_textcolor));
            }

            (com.jalnenor.Tools.ViewHolder.get(convertView, R.id.img_row_comentarios_repsponse)).setVisibility(View.GONE);

            {

                // Opens a nested dialog of the same class for this row. GIF avatars stay paused
                // until that dialog is destroyed.
                MImageButton btn_row_comentarios_comentarios = com.jalnenor.Tools.ViewHolder.get(convertView, R.id.btn_row_comentarios_comentarios);
                btn_row_comentarios_comentarios.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CoreManga.Comentarios c = item;
                        avoidAnimaateGif(true);
                        newInstance()
                                .setComentario(c)
                                .showDialog((FragmentActivity) getContext())
                                .setOnDestroyListener(new OnActivityDestroy() {
                                    @Override
                                    public void destroy(Object result) {
                                        avoidAnimaateGif(false);
                                    }
                                });
                    }
                });
            }

            // Same like request as upVote, but the item comes from the row being bound rather than
            // from a position.
            MImageButton btn_row_comentarios_like = com.jalnenor.Tools.ViewHolder.get(convertView, R.id.btn_row_comentarios_like);
            btn_row_comentarios_like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CoreManga.Comentarios c = item;
                    new Thread() {
                        final CoreManga.Comentarios comentario = c;

                        final public void run() {
                            if (Application.getInstance().getCurrentUser() != null) {
                                ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
                                parametros.add(new BasicNameValuePair("app_code", "YOUR_APP_CODE"));
                                parametros.add(new BasicNameValuePair("usuario", Application.getInstance().getCurrentUser()._id.toString()));
                                parametros.add(new BasicNameValuePair("id_comentario", comentario.id.toString()));
                                parametros.add(new BasicNameValuePair("like_value", "like"));

                                String result = postData(Sistema.source + "app_like.php", parametros);

                                // Only an empty response body raises the in-memory count. The row
                                // shows the new value the next time it is bound.
                                if ("".equals(result)) {
                                    comentario.like++;
                                }
                            }
                        }
                    }.start();
                }
            });

            // Dislike counterpart of the like button above.
            MImageButton btn_row_comentarios_dislike = com.jalnenor.Tools.ViewHolder.get(convertView, R.id.btn_row_comentarios_dislike);
            btn_row_comentarios_dislike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CoreManga.Comentarios c = item;
                    new Thread() {
                        final CoreManga.Comentarios comentario = c;

                        final public void run() {
                            if (Application.getInstance().getCurrentUser() != null) {
                                ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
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
            });
            ImageView imagen = com.jalnenor.Tools.ViewHolder.get(convertView, R.id.img_row_comentarios_user);
            // Avatars animate only while avoidAnimateGif is false.
            Application.getInstance().tryLoadImage(getContext(), imagen, item.avatar, true, R.drawable.mw_simple, avoidAnimateGif);

            // One handler serves both the avatar and the name. It pauses GIFs until the profile
            // dialog is destroyed.
            View.OnClickListener clickVerFicha = new View.OnClickListener() {
                final CoreManga.Comentarios c = item;

                @Override
                public void onClick(View v) {
                    avoidAnimaateGif(true);
                    boolean fullScreen = false;
                    Point screen = Sistema.getScreenSize();
                    if (screen.x < screen.y) fullScreen = true;
                    frgUsuario.newInstance(c.user_id.toString())
                            .setOnDestroyListener(new OnActivityDestroy() {
                                @Override
                                public void destroy(Object result) {
                                    avoidAnimaateGif(false);
                                }
                            })
                            .show(((MActivity) getContext()).getSupportFragmentManager().beginTransaction(), "ficha" + c.user_id.toString(), fullScreen);
                }
            };
            imagen.setOnClickListener(clickVerFicha);
            lblUser.setOnClickListener(clickVerFicha);
        }

    }

    private MButton.OnClickListener seeCommments;

    /**
     * Stops the manga loader before closing.
     */
    @Override
    public void dismiss() {
        if (thGetManga != null) thGetManga.interrupt();
        super.dismiss();
    }

    /**
     * Also interrupts the loader here, for the case where the fragment is destroyed without going
     * through dismiss.
     */
    @Override
    public void onDestroy() {
        if (thGetManga != null) thGetManga.interrupt();
        super.onDestroy();
    }

    /**
     * Compared with "" when deciding whether the reply form is shown.
     */
    String user_id = "";

    /**
     * Adds each pair to the builder in list order and returns the same builder.
     */
    public static FormEncodingBuilder fill(FormEncodingBuilder builder, ArrayList<BasicNameValuePair> parametros) {
        for (BasicNameValuePair valor : parametros) {
            builder.add(valor.key, valor.value);
        }
        return builder;
    }

    /**
     * Sends the pairs as a form-encoded POST and returns the response body. It returns null on a
     * non-2xx status or any exception. A new OkHttpClient is made per call.
     */
    public static String postData(String url, ArrayList<BasicNameValuePair> parametros) {
        try {
            OkHttpClient client = new OkHttpClient();
            FormEncodingBuilder builder = new FormEncodingBuilder();
            fill(builder, parametros);
            RequestBody formBody = builder.build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            // execute() blocks until the response arrives, which is why every caller here runs it
            // on a worker thread.
            Response response = client.newCall(request).execute();
            // A null return lets the callers' "" and "CORRECTO" checks treat this case as a
            // failure.
            if (!response.isSuccessful()) {
                return null;
            }

            // Reads the whole body into a string.
            return response.body().string();
        } catch (Exception e) {
            return null;
        }
    }
}
