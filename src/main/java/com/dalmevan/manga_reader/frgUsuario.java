/*
 * Shows a user's profile in a dialog fragment. postCreate reads the user id from the arguments,
 * shows a loading layout and, when the id is the logged-in user's, offers logout and edit buttons.
 * It then fetches the user asynchronously; the completion callback fills the labels, sets up the
 * horizontal favourites list through the activity's data context, and calls
 * tryGetComentariosAsynk, which loads recent comments and only then swaps the loading layout for
 * the profile. Opening the edit page sets editandoUsuario, so onResume runs postCreate again and
 * the profile is rebuilt from fresh data.
 */
package com.dalmevan.manga_reader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.autowire.AndroidLayout;
import com.autowire.AndroidView;
import com.jalnenor.BaseDialogFragment;
import com.jalnenor.MActivity;
import com.jalnenor.MImageView;
import com.jalnenor.MRecyclerView;
import com.jalnenor.MTextView;
import com.dalmevan.manga_reader.masters.CoreManga;
import com.dalmevan.manga_reader.masters.Sistema;
import com.dalmevan.manga_reader.masters.coreusuarios;

import java.util.ArrayList;
import java.util.Locale;

@AndroidLayout(R.layout.frg_usuario)
public class frgUsuario extends BaseDialogFragment {

    @AndroidView(R.id.img_frg_usuario_user)
    MImageView imgUser;
    @AndroidView(R.id.lbl_frg_usuario_email)
    MTextView lblEmail;
    @AndroidView(R.id.lbl_frg_usuario_user)
    MTextView lblUser;
    @AndroidView(R.id.lbl_frg_usuario_personal)
    MTextView lblNacimiento;
    @AndroidView(R.id.lbl_frg_usuario_comentario)
    MTextView lblBiografia;
    @AndroidView(R.id.lbl_frg_usuario_user_reputation)
    MTextView lblReputation;
    @AndroidView(R.id.listFavoritos)
    MRecyclerView listFavoritos;
    @AndroidView(R.id.lbl_frg_usuario_comentarios)
    MTextView lblComentarios;
    @AndroidView(R.id.lbl_frg_usuario_logout)
    View lblLogOut;
    @AndroidView(R.id.lbl_frg_usuario_edit)
    View btnEdit;
    /**
     * Hidden at the start of postCreate and made visible only at the end of the comments callback,
     * at the same moment lyUserLoading is hidden.
     */
    @AndroidView(R.id.ly_frg_usuario_user)
    View lyUser;
    @AndroidView(R.id.ly_frg_usuario_user_loading)
    View lyUserLoading;
    /**
     * Its padding is zeroed in postCreate when the host activity is not iuMenuPrincipal.
     */
    @AndroidView(R.id.lySelectUser_pading)
    View lySelectUser_pading;

    /**
     * Set from the getUserAsync result; the comment click handlers read its _id and imagen, and
     * they are only attached after a non-null user has been stored here.
     */
    coreusuarios usuario;
    /**
     * Set when the edit page is opened and cleared by onResume, which then rebuilds the view once.
     */
    boolean editandoUsuario = false;

    /**
     * The id travels in the arguments bundle under "user_id", which postCreate reads back, so it
     * survives the fragment being recreated.
     */
    public static frgUsuario newInstance(String user_id) {
        Bundle args = new Bundle();
        args.putString("user_id", user_id);
        frgUsuario fragment = new frgUsuario();
        fragment.setArguments(args);
        return fragment;

    }


    @Override
    protected void postCreate(Bundle savedInstanceState, ViewGroup root) {

        if (!(this.getActivity() instanceof iuMenuPrincipal)) {
            lySelectUser_pading.setPadding(0, 0, 0, 0);
        }
        // When not full screen the root gets a card background and fills its parent with a
        // 10-pixel margin on every side, since setMargins takes pixels.
        if (fullScreen == false) {
            root.setBackgroundResource(R.drawable.tarjeta6);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.setMargins(10, 10, 10, 10);
            root.setLayoutParams(lp);
        }
        final String user_id = getArguments().getString("user_id");
        // The profile stays hidden behind the loading layout until comments load; if the user
        // lookup returns null only the loading layout is hidden, and the profile layout stays
        // gone.
        lyUser.setVisibility(View.GONE);
        lyUserLoading.setVisibility(View.VISIBLE);
        // Both buttons start hidden and are shown only on the logged-in user's own profile; with
        // no user logged in getCurrentUser() is null, the comparison throws and the outer catch
        // leaves them hidden.
        try {
            lblLogOut.setVisibility(View.GONE);
            btnEdit.setVisibility(View.GONE);
            if (user_id.equals(Application.getInstance().getCurrentUser()._id.toString())) {
                lblLogOut.setVisibility(View.VISIBLE);
                lblLogOut.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {

                            // Logout deletes the stored user, clears it from the application and
                            // from the activity's data context, refreshes the header image and
                            // drawer login when the host is iuMenuPrincipal (the cast otherwise
                            // fails and is ignored), then closes the dialog.
                            Application.getInstance().getCurrentUser().borrarSerializado();
                            Application.getInstance().setUser(null);
                            ((MActivity) getActivity()).getDefaultDataContext().set("user", null);
                            try {
                                ((iuMenuPrincipal) getActivity()).getCustomActionBar().setUserImage();
                            } catch (Exception ex) {
                            }
                            if (getActivity() instanceof iuMenuPrincipal)
                                ((iuMenuPrincipal) getActivity()).mNavigationDrawerFragment.refreshLogin();
                            dismiss();
                        } catch (Exception ex) {
                        }
                    }
                });

                btnEdit.setVisibility(View.VISIBLE);
                btnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Set before leaving so onResume reloads the profile when the user comes
                        // back from the web page.
                        editandoUsuario = true;
                        // The forum login URL carries the current user's nick and password, each
                        // URI-encoded, plus a redirect parameter pointing to the forum's profile
                        // editing page.
                        String url = Sistema.source + "app_openforum_loged.php?f=4&username=" + Uri.encode(Application.getInstance().getCurrentUser().nick) + "&password=" + Uri.encode(Application.getInstance().getCurrentUser().pass) + "&redirect=http://forum-site.example/forums/ucp.php?i=178";
                        try {
                            // Opens the page in a Custom Tab with the action bar colour and slide
                            // animations; if that throws, the catch falls back to a plain
                            // ACTION_VIEW intent, and a failure there is ignored.
                            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                            builder.setToolbarColor(getResources().getColor(R.color.actionbar_color));

                            builder.setStartAnimations(getContext(), R.anim.anim_slide_in_right, -1);
                            builder.setExitAnimations(getContext(), -1, R.anim.anim_slide_out_left);
                            CustomTabsIntent customTabsIntent = builder.build();
                            customTabsIntent.launchUrl(getActivity(), Uri.parse(url));

                        } catch (Exception ex) {
                            try {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(browserIntent);
                            } catch (Exception ex2) {
                            }

                        }


                    }
                });

            }
        } catch (Exception ex) {
        }

        // Only complete does anything; the info and error callbacks are empty.
        coreusuarios.getUserAsync(user_id, new coreusuarios.GetUserListener() {
            @Override
            public void onUserInfoRecived(coreusuarios user, String message) {

            }

            @Override
            public void onError(String message) {


            }

            @Override
            public void complete(coreusuarios user, String message) {
                usuario = user;
                if (usuario == null) {
                    lyUserLoading.setVisibility(View.GONE);
                } else {
                    try {

                        // The birthday label gets the first six characters of the readable birth
                        // date followed by the current year, and an age computed as current year
                        // minus birth year only, so it does not account for whether the birthday
                        // has passed yet this year; any parse or substring failure shows "Unknown
                        // Age".
                        lblNacimiento.setText(String.format(Locale.getDefault(), getString(R.string.birthday), Sistema.toFechaHumano(usuario.fechaNacimiento).substring(0, 6) + Sistema.nowDate().substring(0, 4), String.valueOf(Integer.parseInt((Sistema.nowDate().substring(0, 4))) - Integer.parseInt(Sistema.fecha(usuario.fechaNacimiento).toString().substring(0, 4)))));
                    } catch (Exception ex) {
                        lblNacimiento.setText("Unknown Age");
                    }
                    // A blank biography hides its label.
                    if (usuario.bio.trim().length() == 0)
                        lblBiografia.setVisibility(View.GONE);
                    lblBiografia.setText(usuario.bio);
                    lblUser.setText(usuario.nick);
                    lblEmail.setText(usuario.eMail);
                    Application.getInstance().tryLoadImage(getActivity(), imgUser, usuario.imagen, true, R.drawable.mw_simple, false);

                    // The email label is always filled but shown only when the user allows it to
                    // be viewed.
                    if (usuario.user_allow_viewemail) {
                        lblEmail.setVisibility(View.VISIBLE);
                    } else {
                        lblEmail.setVisibility(View.GONE);
                    }
                    lblReputation.setText(usuario.reputation.toString());
                    try {

                        // The list binds to the "FAVORITOS_USER" key of the activity's data
                        // context; storing a BuscarFavoritos for this user under that key supplies
                        // its items, and the click and bind handlers read the same list back by
                        // position.
                        listFavoritos.setBindingContext("FAVORITOS_USER", null);
                        ((MActivity) getActivity()).getDefaultDataContext().set("FAVORITOS_USER", new CoreManga.BuscarFavoritos(user._id.toString(), "", -1, "", new ArrayList<>(), new ArrayList<>()));
                        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                        listFavoritos.setLayoutManager(layoutManager);
                        listFavoritos.setOnItemClickListener(new MRecyclerView.ItemClickListener() {
                            @Override
                            public void onClick(View caller, int position) {
                                // Makes the clicked manga the current manga and opens iuMenuManga
                                // for a result with request code 555.
                                CoreManga manga = (CoreManga) ((MActivity) getActivity()).getDefaultDataContext().getList("FAVORITOS_USER").get(position);
                                Application.getInstance().setMangaActual(manga);
                                Intent myIntent = new Intent(getActivity(), iuMenuManga.class);
                                getActivity().startActivityForResult(myIntent, 555);
                                getActivity().overridePendingTransition(R.anim.slide_up_back, R.anim.slide_down_back);
                            }
                        });
                        listFavoritos.setOnItemScrolledListener(new MRecyclerView.ItemScrolledListener() {
                            @Override
                            public void onBindItem(ViewGroup v, int position) {
                                CoreManga manga = (CoreManga) ((MActivity) getActivity()).getDefaultDataContext().getList("FAVORITOS_USER").get(position);
                                // Rows in this list hide the favourite marker; the licensed badge
                                // follows isLicenciado() but is hidden whenever
                                // Sistema.stupidVariable is set.
                                View fav = v.findViewById(R.id.row_manga_fav);
                                fav.setVisibility(View.GONE);

                                View licenciado = v.findViewById(R.id.img_manga_licenciado);
                                licenciado.setVisibility(manga.isLicenciado() ? View.VISIBLE : View.GONE);
                                if (Sistema.stupidVariable)
                                    licenciado.setVisibility(View.GONE);
                            }
                        });
                    } catch (Exception ex) {
                    }

                    // Opens the comments dialog for this user; tryGetComentariosAsynk below sets a
                    // new listener on the same label, which replaces this one.
                    lblComentarios.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            frgComentarios_new comentarios = frgComentarios_new.newInstance();
                            comentarios.user_id = usuario._id.toString();


                            Application.getInstance().tryLoadImage(getActivity(), imgUser, usuario.imagen, true, R.drawable.mw_simple, false);
                            comentarios.showDialog(getActivity()).setOnDestroyListener(new BaseDialogFragment.OnActivityDestroy() {
                                @Override
                                public void destroy(Object result) {
                                    Application.getInstance().tryLoadImage(getActivity(), imgUser, usuario.imagen, true, R.drawable.mw_simple, true);
                                }
                            });
                        }
                    });


                    // Runs last: it hides the comments block, then reveals the whole profile once
                    // comments arrive.
                    tryGetComentariosAsynk(lblComentarios, getActivity());


                }
            }
        });
    }

    private void tryGetComentariosAsynk(final TextView lblComentario, final FragmentActivity context) {
        // The label's parent must be a LinearLayout whose first child is the label; every child
        // after index 0 is a comment row.
        final LinearLayout lyComentarios = ((LinearLayout) lblComentario.getParent());
        lyComentarios.setVisibility(View.GONE);
        // One listener, shared by the label and every comment row, opens the full comments dialog
        // for this user and reloads the profile image when the dialog opens and again when it is
        // destroyed.
        final View.OnClickListener OnComentarioClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.getInstance().tryLoadImage(getActivity(), imgUser, usuario.imagen, true, R.drawable.mw_simple, true);
                frgComentarios_new frg = frgComentarios_new.newInstance();
                frg.user_id = usuario._id.toString();
                frg.showDialog(context).setOnDestroyListener(new BaseDialogFragment.OnActivityDestroy() {
                    @Override
                    public void destroy(Object result) {
                        Application.getInstance().tryLoadImage(getActivity(), imgUser, usuario.imagen, true, R.drawable.mw_simple, false);
                    }
                });
            }
        };
        lblComentario.setOnClickListener(OnComentarioClick);

        // Removes rows from an earlier load, since postCreate runs again after editing, so
        // comments are not duplicated; index 0, the label, is kept.
        while (lyComentarios.getChildCount() > 1) {
            lyComentarios.removeViewAt(1);
        }
        CoreManga.getComments(context, "", usuario._id.toString(), "-1", 3, new CoreManga.CommentsListener() {
            @Override
            public void onCommentsRecived(final ArrayList<CoreManga.Comentarios> commments, final String cantidad) {
                // The result is posted to the label so the views are changed on the UI thread.
                lblComentario.post(new Runnable() {
                    @Override
                    public void run() {

                        // The label shows the total count string returned by the service, not the
                        // number of rows added below it.
                        lblComentario.setText(String.format(Locale.getDefault(), getString(R.string.comments), cantidad));
                        LayoutInflater li = LayoutInflater.from(context);
                        for (CoreManga.Comentarios c : commments) {
                            View v = li.inflate(R.layout.row_comentarios_simple, null);
                            ((MTextView) v.findViewById(R.id.lbl_row_comentarios_simple_comentario)).setText(c.comentario);
                            ((MTextView) v.findViewById(R.id.lbl_row_comentarios_simple_user)).setText(c.autor);
                            // The avatar view is hidden before the author's image is loaded into
                            // it.
                            v.findViewById(R.id.img_row_comentarios_simple_user).setVisibility(View.GONE);
                            v.setOnClickListener(OnComentarioClick);

                            lyComentarios.addView(v);
                            MImageView img = ((MImageView) v.findViewById(R.id.img_row_comentarios_simple_user));

                            Application.getInstance().tryLoadImage(getActivity(), img, c.avatar, true, R.drawable.mw_simple, false);
                        }

                        // Revealing the profile here rather than in complete keeps the loading
                        // layout up until comments arrive.
                        lyComentarios.setVisibility(View.VISIBLE);
                        lyUser.setVisibility(View.VISIBLE);
                        lyUserLoading.setVisibility(View.GONE);
                    }
                });
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds only after a return from the edit page, passing the existing root view; the
        // flag is cleared first so later resumes do not reload.
        if (editandoUsuario) {
            editandoUsuario = false;
            postCreate(null, (ViewGroup) getView());
        }
    }
}
