/*
 * Builds and drives the app's side navigation drawer: it inflates the drawer menu, wires each
 * entry either to the host's NavigationDrawerCallbacks or to a dialog, custom tab or web view, and
 * keeps the login button and user block in step with Application's current user. The host activity
 * must implement NavigationDrawerCallbacks (checked in onAttach), must be both an iuMenuPrincipal
 * and an MActivity, and must call setUp, because mDrawerLayout and mDrawerToggle stay null until
 * then. The toggle's callbacks rebuild the menu on close, attach a horizontal bookmark list when
 * the drawer starts moving, and slide the action bar button with the drawer. UltimosAdapter pages
 * coreMarcador bookmarks in batches and loads a manga on a worker thread before opening the reader
 * or the manga screen.
 */
package com.dalmevan.manga_reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalnenor.MActivity;
import com.jalnenor.MButton;
import com.jalnenor.MImageView;
import com.jalnenor.MTextView;
import com.iuMenuLogin;
import com.ms.square.android.etsyblur.EtsyActionBarDrawerToggle;
import com.dalmevan.manga_reader.masters.CoreCapitulo;
import com.dalmevan.manga_reader.masters.CoreManga;
import com.dalmevan.manga_reader.masters.CoreSources;
import com.dalmevan.manga_reader.masters.MenuOptionItem;
import com.dalmevan.manga_reader.masters.NotificacionNoticias;
import com.dalmevan.manga_reader.masters.Sistema;
import com.dalmevan.manga_reader.masters.coreMarcador;
import com.dalmevan.manga_reader.masters.coreusuarios;

import java.util.ArrayList;
import java.util.Locale;

public class NavigationDrawerFragment extends Fragment{

    /**
     * Bundle key under which onSaveInstanceState stores mCurrentSelectedPosition and onCreate
     * reads it back.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Default SharedPreferences key for the flag that stops the drawer from auto-opening in setUp
     * once the user has opened it.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Set in onAttach from the host activity and cleared in onDetach, so each menu click checks it
     * for null before forwarding the chosen item.
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Created in setUp; until then onOptionsItemSelected would dereference null, so setUp must run
     * before menu items are handled.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Null until setUp is called, which is why every click handler that closes the drawer tests it
     * first.
     */
    private DrawerLayout mDrawerLayout;
    private MButton btnLoggin;
    private View lySelectUser;
    /**
     * The drawer's own view inside the host layout, looked up by id in setUp and used to open,
     * test and pass the drawer to DrawerLayoutHorizontalSupport.
     */
    View mFragmentContainerView;

    private int mCurrentSelectedPosition = 0;
    /**
     * True only when onCreate received a saved state, so setUp does not force the drawer open
     * again after a recreation.
     */
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;

    /**
     * Reads the learned flag before any view exists and restores the saved position, marking the
     * instance as restored so setUp skips the first-run open.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState
                    .getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }

    }

    /**
     * Re-syncs the user block each time the fragment resumes, because a login or logout elsewhere
     * changes Application's current user; relies on onCreateView having already set lySelectUser
     * and btnLoggin.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(Application.getInstance().getCurrentUser() == null){
            lySelectUser.setVisibility(View.GONE);
            btnLoggin.setVisibility(View.VISIBLE);
        }else{
            lySelectUser.setVisibility(View.VISIBLE);
            btnLoggin.setVisibility(View.GONE);
        }
        setUserImage();
    }

    /**
     * Public version of the resume logic for callers outside the lifecycle; the catch means a call
     * made before onCreateView, when the views are still null, is silently ignored.
     */
    public void refreshLogin() {
        try {
            if (Application.getInstance().getCurrentUser() == null) {
                lySelectUser.setVisibility(View.GONE);
                btnLoggin.setVisibility(View.VISIBLE);
            } else {
                lySelectUser.setVisibility(View.VISIBLE);
                btnLoggin.setVisibility(View.GONE);
            }
            setUserImage();
        } catch (Exception e) {
        }
    }

    /**
     * Registers four view-mode choices (simple, detail, styled, styled big) on the host's custom
     * action bar and sizes the drawer; the cast means the host must be an iuMenuPrincipal.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        ArrayList<CustomActionBar.Options> opciones = new ArrayList<CustomActionBar.Options>();
        opciones.add(new CustomActionBar.Options(getString(R.string.simple), R.drawable.ic_view_list_black, R.id.action_view_single));
        opciones.add(new CustomActionBar.Options(getString(R.string.detail), R.drawable.ic_view_stream_black, R.id.action_view_detail));
        opciones.add(new CustomActionBar.Options(getString(R.string.style), R.drawable.ic_view_module_black, R.id.action_view_styled));
        opciones.add(new CustomActionBar.Options(getString(R.string.style_big), R.drawable.ic_view_module_black, R.id.action_view_styled2));
        ((iuMenuPrincipal) getActivity()).getCustomActionBar().setOpciones(opciones);

        // The fragment's root sits directly in the DrawerLayout, so its layout params are
        // DrawerLayout.LayoutParams and their width sets the drawer width.
        DrawerLayout.LayoutParams lp = ((DrawerLayout.LayoutParams) getView().getLayoutParams());
        Point ss = Sistema.getScreenSize();
        // In landscape a screen wider than 400 gets a drawer of Sistema.FromDP2PX(400); in
        // portrait a screen wider than 240 dp gets 80 percent of the width, so a portrait width of
        // 1080 gives 864; otherwise the layout's own width stays.
        if (ss.x > ss.y) {//Landscape
            if (ss.x > 400)
                lp.width = (int) Sistema.FromDP2PX(400);
        } else {//Portrait
            if (ss.x > Sistema.FromDP2PX(240))
                lp.width = (int) (ss.x * .8);
        }

        // The width change takes effect only once the params are set back on the view.
        getView().setLayoutParams(lp);
    }

    /**
     * Loads the current user's imagen into imgUser, or passes an empty string when nobody is
     * logged in so the ic_launcher placeholder is shown; imgUser must already be bound by
     * onCreateView.
     */
    void setUserImage() {
        if(Application.getInstance().getCurrentUser() != null){
            Application.getInstance().tryLoadImage(getActivity(), imgUser, Application.getInstance().getCurrentUser().imagen, true, R.mipmap.ic_launcher, false);
        }else{
            Application.getInstance().tryLoadImage(getActivity(), imgUser, "", true, R.mipmap.ic_launcher, false);
        }
    }

    MTextView lblContinuar;
    RecyclerView ultimosLeidos;
    ImageView imgUser;
    private FrameLayout container;
    /**
     * Inflates the drawer shell, publishes the user data to the activity's data context, binds the
     * login button and user block, then fills the inner container through showMenuNormal.
     */
    @SuppressLint("WrongViewCast")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_navigation_drawer,
                container, false);

        // The FrameLayout whose children showMenuNormal replaces each time it runs.
        this.container = (FrameLayout) root.findViewById(R.id.container);


        if (Application.getInstance().getCurrentUser() != null) {//Si existe un usuario cargado
            ((MActivity) getActivity()).getDefaultDataContext().set("user",Application.getInstance().getCurrentUser());
        }
        ((MActivity) getActivity()).getDefaultDataContext().set("users", Application.getInstance().users);
        // With no logged-in user but at least one stored user, the first entry in Application's
        // users list becomes the current user and is republished under "user".
        if (Application.getInstance().getCurrentUser() == null && Application.getInstance().users.size() > 0) {
            Application.getInstance().setUser(Application.getInstance().users.get(0));
            ((MActivity) getActivity()).getDefaultDataContext().set("user", Application.getInstance().getCurrentUser());
        }

        imgUser = (ImageView) root.findViewById(R.id.img_fragment_navigation_drawer_user);
        setUserImage();

        btnLoggin = (MButton) root.findViewById(R.id.btn_loggin);
        // Opens the login dialog; its dismiss listener swaps the login button and user block by
        // whether a user came back, then republishes "user" and reloads the avatar.
        btnLoggin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iuMenuLogin login = iuMenuLogin.newInstance();
                login.show(getFragmentManager(), "login");
                login.setDismissListener(new iuMenuLogin.DismissListener() {
                    @Override
                    public void onDismis(coreusuarios result) {
                        // A null result leaves the user logged out, so the button is shown again
                        // and a relayout of it and its parent is requested.
                        if (result == null) {
                            lySelectUser.setVisibility(View.GONE);
                            btnLoggin.setVisibility(View.VISIBLE);
                            btnLoggin.requestLayout();
                            btnLoggin.getParent().requestLayout();
                        } else {
                            lySelectUser.setVisibility(View.VISIBLE);
                            btnLoggin.setVisibility(View.GONE);
                            if (Application.getInstance().getCurrentUser() != null) {
                                // Loads the avatar with the mw_simple placeholder; the
                                // setUserImage call below then reloads it with the ic_launcher
                                // placeholder.
                                Application.getInstance().tryLoadImage(getActivity(), imgUser, Application.getInstance().getCurrentUser().imagen, true, R.drawable.mw_simple, false);
                            }
                        }
                        ((MActivity) getActivity()).getDefaultDataContext().set("user", Application.getInstance().getCurrentUser());
                        setUserImage();
                    }
                });
            }
        });

        lySelectUser = root.findViewById(R.id.lySelectUser);
        // Tapping the user block closes the drawer and, 280 ms later, shows the frgUsuario sheet
        // for the current user's _id, passing whether the screen is not in landscape; nothing
        // happens before setUp.
        lySelectUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                    mDrawerLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            frgUsuario ficha = frgUsuario.newInstance(Application.getInstance().getCurrentUser()._id.toString());
                            ficha.show(getFragmentManager().beginTransaction(), "ficha" + Application.getInstance().getCurrentUser()._id.toString(), !Sistema.isLandscape());
                        }
                    }, 280);
                }
            }
        });
        showMenuNormal();
        return root;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Replaces the container's children with a fresh copy of the normal menu layout and rebinds
     * every entry, so each call creates new MenuOptionItem objects and new target fragments; it
     * runs from onCreateView and again each time the drawer closes.
     */
    public void showMenuNormal(){
        container.removeAllViews();
        container.addView(getLayoutInflater(null).inflate(R.layout.fragment_navigation_drawer_normal, null));

        // Each navigation entry pairs a label and icon with a new fragment; on click it is handed
        // to mCallbacks.onNavigationOptionItemSelected, and the host decides how to show it.
        final MenuOptionItem ItemBuscar = new MenuOptionItem(getString(R.string.search), R.mipmap.ic_launcher).setFragment(frgListados.newInstance(frgListados.Tipo.REMOTO));
        container.findViewById(R.id.lblBuscar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallbacks != null) {
                    mCallbacks.onNavigationOptionItemSelected(ItemBuscar);
                }
            }
        });

        final MenuOptionItem ItemLocal = new MenuOptionItem(getString(R.string.my_downloads), R.mipmap.ic_launcher).setFragment(frgListados.newInstance(frgListados.Tipo.LOCAL));
        container.findViewById(R.id.lblLocal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallbacks != null) {
                    mCallbacks.onNavigationOptionItemSelected(ItemLocal);
                }
            }
        });

        final MenuOptionItem ItemTopVistos = new MenuOptionItem(getString(R.string.top_100_views), R.mipmap.ic_launcher).setFragment(FragmentTops.newInstance(FragmentTops.TOP_VISTOS));
        container.findViewById(R.id.lblTopVistos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallbacks != null) {
                    mCallbacks.onNavigationOptionItemSelected(ItemTopVistos);
                }
            }
        });
        // The top-viewed entry, like the downloads entry below, is hidden whenever
        // Sistema.stupidVariable is true.
        container.findViewById(R.id.lblTopVistos).setVisibility((Sistema.stupidVariable) ? View.GONE : View.VISIBLE);

        final MenuOptionItem ItemTopVotos = new MenuOptionItem(getString(R.string.top_100_rated), R.mipmap.ic_launcher).setFragment(FragmentTops.newInstance(FragmentTops.TOP_VALORADOS));
        container.findViewById(R.id.lblTopVotados).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallbacks != null) {
                    mCallbacks.onNavigationOptionItemSelected(ItemTopVotos);
                }
            }
        });

        final MenuOptionItem ItemTopAdultos = new MenuOptionItem(getString(R.string.top_100_adult), R.mipmap.ic_launcher).setFragment(FragmentTops.newInstance(FragmentTops.TOP_ADULTOS));
        container.findViewById(R.id.lblTopAdulto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallbacks != null) {
                    mCallbacks.onNavigationOptionItemSelected(ItemTopAdultos);
                }
            }
        });
        // The adult top list is hidden when either Sistema.stupidVariable or
        // Sistema.parentalControl is true.
        container.findViewById(R.id.lblTopAdulto).setVisibility((Sistema.stupidVariable || Sistema.parentalControl) ? View.GONE : View.VISIBLE);

        final MenuOptionItem ItemDownloads = new MenuOptionItem(getString(R.string.downloads), R.drawable.ic_get_app_white).setFragment(frgDownloads.newInstance());
        container.findViewById(R.id.lblDownloads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallbacks != null) {
                    mCallbacks.onNavigationOptionItemSelected(ItemDownloads);
                }
            }
        });
        container.findViewById(R.id.lblDownloads).setVisibility((Sistema.stupidVariable) ? View.GONE : View.VISIBLE);

        // Opens the suggestions forum; with a logged-in user the URL is rebuilt on Sistema.source
        // with the user's nick and pass passed through Uri.encode, otherwise a fixed address is
        // used.
        container.findViewById(R.id.lblSugestions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String redirecToUrl = "http://comics-app.example/forums/viewforum.php?f=5&sid=SESSION_ID";
                if (Application.getInstance().getCurrentUser() != null) {
                    redirecToUrl = Sistema.source + "app_openforum_loged.php?f=4&username=" + Uri.encode(Application.getInstance().getCurrentUser().nick) + "&password=" + Uri.encode(Application.getInstance().getCurrentUser().pass) + "&redirect=" + "http://comics-app.example/forums/viewforum.php?f=5&sid=SESSION_ID";
                }

                // A Chrome custom tab is tried first with the action bar colour and slide
                // animations; if building or launching it throws, a plain ACTION_VIEW intent is
                // tried, and a failure there is ignored.
                try {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.setToolbarColor(getResources().getColor(R.color.actionbar_color));
                    builder.setStartAnimations(getContext(), R.anim.anim_slide_in_right, -1);
                    builder.setExitAnimations(getContext(), -1, R.anim.anim_slide_out_left);
                    CustomTabsIntent customTabsIntent = builder.build();
                    customTabsIntent.launchUrl(getActivity(), Uri.parse(redirecToUrl));
                } catch (Exception e) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirecToUrl));
                        startActivity(browserIntent);
                    } catch (Exception ex) {
                    }
                }
            }
        });

        // Same flow as the suggestions entry but aimed at the forum index: a fixed URL when logged
        // out, the logged-in redirect otherwise, custom tab first and browser intent as fallback.
        container.findViewById(R.id.lblForums).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String redirecToUrl = "http://comics-app.example/forums/";
                if (Application.getInstance().getCurrentUser() != null) {
                    redirecToUrl = Sistema.source + "app_openforum_loged.php?f=4&username=" + Uri.encode(Application.getInstance().getCurrentUser().nick) + "&password=" + Uri.encode(Application.getInstance().getCurrentUser().pass) + "&redirect=http://comics-app.example/forums/";
                }

                try {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.setToolbarColor(getResources().getColor(R.color.actionbar_color));
                    builder.setStartAnimations(getContext(), R.anim.anim_slide_in_right, -1);
                    builder.setExitAnimations(getContext(), -1, R.anim.anim_slide_out_left);
                    CustomTabsIntent customTabsIntent = builder.build();
                    customTabsIntent.launchUrl(getActivity(), Uri.parse(redirecToUrl));
                } catch (Exception e) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirecToUrl));
                        startActivity(browserIntent);
                    } catch (Exception ex) {
                    }
                }
            }
        });

        final MenuOptionItem ItemFavoritos = new MenuOptionItem(getString(R.string.favourites), R.drawable.ic_favourite_black).setFragment(frgListados.newInstance(frgListados.Tipo.FAVORITO));
        container.findViewById(R.id.lblFavorito).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallbacks != null) {
                    mCallbacks.onNavigationOptionItemSelected(ItemFavoritos);
                }
            }
        });

        final MenuOptionItem ItemNoticias = new MenuOptionItem(getString(R.string.news), R.drawable.ic_favourite_black).setFragment(frgNoticias.newInstance());
        container.findViewById(R.id.lblNoticias).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallbacks != null) {
                    mCallbacks.onNavigationOptionItemSelected(ItemNoticias);
                }
            }
        });

        // These views belong to the freshly inflated menu, so they are rebound on every rebuild;
        // the drawer toggle later assigns and clears the adapter of ultimosLeidos.
        lblContinuar = (MTextView) container.findViewById(R.id.lblContinueLast);
        ultimosLeidos = (RecyclerView) container.findViewById(R.id.last_7_readed);
        // The bookmark list scrolls horizontally; the scroll listener in UltimosAdapter casts the
        // layout manager to LinearLayoutManager, so this type must stay.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        ultimosLeidos.setLayoutManager(layoutManager);

        // Settings is not forwarded to mCallbacks; its row gets the item's icon and text, and a
        // tap closes the drawer and shows frgConfiguracion as a dialog 280 ms later.
        final MenuOptionItem ItemConfiguracion = new MenuOptionItem(getString(R.string.configuration), R.drawable.ic_settings_black).setFragment(frgConfiguracion.newInstance());
        View lyConfiguracion = container.findViewById(R.id.lyConfiguracion);
        ((MImageView) lyConfiguracion.findViewById(R.id.icon2)).setImageResource(ItemConfiguracion.ImageResource);
        ((MTextView) lyConfiguracion.findViewById(R.id.text2)).setText(ItemConfiguracion.Text);
        lyConfiguracion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                    mDrawerLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            frgConfiguracion config = frgConfiguracion.newInstance();
                            config.show(getFragmentManager().beginTransaction(), "frgConfiguracion", !Sistema.isLandscape());
                        }
                    }, 280);

                }

            }
        });

        // The about row only fills its icon and text from the item; a tap opens the iuAcercaDe
        // dialog and closes the drawer if setUp has run.
        final MenuOptionItem ItemAbout = new MenuOptionItem(getString(R.string.about), R.drawable.ic_info_outline_black);
        View lyAbout = container.findViewById(R.id.lyAcercaDe);
        ((MImageView) lyAbout.findViewById(R.id.icon)).setImageResource(ItemAbout.ImageResource);
        ((MTextView) lyAbout.findViewById(R.id.text)).setText(ItemAbout.Text);
        lyAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iuAcercaDe.newInstance().showDialog(getActivity());
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
            }
        });

        // Stores mostrarVersion as true with commit(), which writes synchronously, then asks
        // NotificacionNoticias for the version; a message appears only when the callback reports
        // that no install is requested.
        final MenuOptionItem ItemBeta = new MenuOptionItem(getString(R.string.beta_access), R.drawable.ic_beta);
        View lyBeta = container.findViewById(R.id.lyBetaVersion);
        ((MImageView) lyBeta.findViewById(R.id.icon5)).setImageResource(ItemBeta.ImageResource);
        ((MTextView) lyBeta.findViewById(R.id.text5)).setText(ItemBeta.Text);
        lyBeta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frgConfiguracion.getPreferences().edit().putBoolean("mostrarVersion", true).commit();
                NotificacionNoticias.getVersion(getActivity(), new NotificacionNoticias.VersionListener() {
                    @Override
                    public void onVersionChecked(boolean solicitaInstalacion) {
                        if (!solicitaInstalacion) {
                            Sistema.showMessage("No new version", "The version you have is the same than beta version.\nThats mean no new changes has been updated.\n\nYou will be notified when a new BETA version arrive");
                        }
                    }
                });
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
            }
        });

        // The demo and FAQ rows open an iuWebView dialog for a fixed address and then close the
        // drawer when it exists.
        final MenuOptionItem ItemVideo = new MenuOptionItem("Demo", R.drawable.ic_view);
        View lyVideo = container.findViewById(R.id.lyVideo);
        ((MImageView) lyVideo.findViewById(R.id.icon6)).setImageResource(ItemVideo.ImageResource);
        ((MTextView) lyVideo.findViewById(R.id.text6)).setText(ItemVideo.Text);
        lyVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iuWebView.newInstance("https://youtu.be/6Kg8VVE-LhY").showDialog(getActivity());
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
            }
        });

        final MenuOptionItem ItemFaq = new MenuOptionItem("FAQ", R.drawable.ic_faq);
        View lyFaq = container.findViewById(R.id.lyFaq);
        ((MImageView) lyFaq.findViewById(R.id.icon4)).setImageResource(ItemFaq.ImageResource);
        ((MTextView) lyFaq.findViewById(R.id.text4)).setText(ItemFaq.Text);
        lyFaq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iuWebView.newInstance("http://comics-app.example/faq").showDialog(getActivity());
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
            }
        });
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, final DrawerLayout drawerLayout) {
        // Looks the drawer view up in the activity, so setUp must be called after the activity's
        // layout containing this fragment is inflated.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // The toggle subclass carries all drawer reactions; each callback uses the fragment's
        // fields, so it keeps working only while the fragment is attached, which the isAdded
        // checks enforce for open and close.
        mDrawerToggle = new EtsyActionBarDrawerToggle(getActivity(),
                mDrawerLayout, R.drawable.ic_drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            // Sentinel meaning the slide button's starting left margin has not been captured yet;
            // the first onDrawerSlide replaces it with the real margin.
            int initialPos = -100;

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                if (!isAdded()) {
                    return;
                }
                // Rebuilding the menu on close gives a new ultimosLeidos with no adapter, which is
                // the signal onDrawerStateChanged uses to attach a new one on the next drag.
                showMenuNormal();
                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                getActivity().setTitle(null);


                try {
                    // Extras are shown again only when the host's current option holds a
                    // frgListados; any failure, such as no current option yet, is swallowed.
                    if (((iuMenuPrincipal) getActivity()).currentSelectedOption.fragment instanceof frgListados) {
                        ((iuMenuPrincipal) getActivity()).getCustomActionBar().showExtras(View.VISIBLE);
                    }
                } catch (Exception e) {
                }

                // For the horizontal-aware layout the list is emptied and handed over with the
                // drawer view, and the continue label is hidden until bookmarks are reloaded.
                if (mDrawerLayout instanceof DrawerLayoutHorizontalSupport) {
                    ultimosLeidos.setAdapter(null);

                    ((DrawerLayoutHorizontalSupport) mDrawerLayout).set(mFragmentContainerView, ultimosLeidos);
                    lblContinuar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                // Runs on every state change, but the adapter check makes it create a new
                // UltimosAdapter only once after each close; the label shows only when the first
                // batch has at least one bookmark.
                if (ultimosLeidos.getAdapter() == null && mDrawerLayout instanceof DrawerLayoutHorizontalSupport) {
                    updateLastReadAdapter();

                    ((DrawerLayoutHorizontalSupport) mDrawerLayout).set(mFragmentContainerView, ultimosLeidos);
                    // If updateLastReadAdapter swallowed an exception the adapter is still null
                    // and this line throws.
                    if (ultimosLeidos.getAdapter().getItemCount() > 0) {
                        lblContinuar.setVisibility(View.VISIBLE);
                    } else {
                        lblContinuar.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                if (!isAdded()) {
                    return;
                }
                getActivity().setTitle("Manga Otaku");
                // The first open stores the learned flag with apply(), so later launches in setUp
                // no longer auto-open the drawer.
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                try {
                    // Any visible notification is hidden along with the action bar options as soon
                    // as the drawer moves; a missing notificator is ignored.
                    if (((iuMenuPrincipal) getActivity()).notificator.status == NotificationMessage.Status.SHOW) {
                        ((iuMenuPrincipal) getActivity()).notificator.Hide();
                        ((iuMenuPrincipal) getActivity()).getCustomActionBar().hideOptions();
                    }
                } catch (Exception e) { }
                ((iuMenuPrincipal) getActivity()).getCustomActionBar().Show();
                View btnSlice = ((View) (((iuMenuPrincipal) getActivity()).getCustomActionBar().btnSlide.getParent()));
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) btnSlice.getLayoutParams();
                // The button's margin swings around its captured start by 10 times (slideOffset -
                // 0.5): with a start of 20, offset 0 gives 15, 0.5 gives 20, 1 gives 25, and 0.25
                // gives 17.5 truncated to 17.
                if (initialPos == -100) initialPos = lp.leftMargin;
                lp.setMargins((int) (initialPos + 10 * (slideOffset - .5)), lp.topMargin, lp.rightMargin, lp.bottomMargin);
                btnSlice.setLayoutParams(lp);

                try {
                    if (((iuMenuPrincipal) getActivity()).currentSelectedOption.fragment instanceof frgListados) {
                        // For list screens the extras disappear once the drawer is more than 5
                        // percent open and return below that; other screens always hide them while
                        // sliding.
                        if (slideOffset > .05) {
                            ((iuMenuPrincipal) getActivity()).getCustomActionBar().showExtras(View.INVISIBLE);
                        } else {
                            ((iuMenuPrincipal) getActivity()).getCustomActionBar().showExtras(View.VISIBLE);
                        }
                    } else {
                        ((iuMenuPrincipal) getActivity()).getCustomActionBar().showExtras(View.INVISIBLE);
                    }
                } catch (Exception e) {
                }
            }
        };

        // Opens the drawer on the very first launch so the user sees it, but not after a
        // recreation.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }


        // syncState is posted so it runs after the current layout pass, when the drawer's open
        // state is known; errors are ignored.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mDrawerToggle.syncState();
                } catch (Exception e) {
                }
            }
        });
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Creating the adapter triggers its first bookmark load in onAttachedToRecyclerView;
     * exceptions leave the list without an adapter.
     */
    public void updateLastReadAdapter() {
        try {
            ultimosLeidos.setAdapter(new UltimosAdapter());
        } catch (Exception e) {
        }
    }

    /**
     * Fails fast with a ClassCastException if the host activity does not implement
     * NavigationDrawerCallbacks.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so menu clicks after detach do nothing instead of reaching a dead activity.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Forward the new configuration the drawer toggle component.
            mDrawerToggle.onConfigurationChanged(newConfig);
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The global menu is inflated only while the drawer is open; the opened and closed
        // callbacks invalidate the menu so this runs again.
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle consume the home or drawer icon press first; everything else goes to the
        // default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * False before setUp, when there is no drawer layout to ask.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Receives each navigation entry built in showMenuNormal; the host decides how to display
         * its fragment.
         */
        void onNavigationOptionItemSelected(MenuOptionItem option);

        void onUserLoged();
    }

    /**
     * Shows coreMarcador bookmarks as horizontal cards and loads more as the user scrolls; tapping
     * resumes a chapter and long-pressing opens the manga screen.
     */
    public static class UltimosAdapter extends RecyclerView.Adapter<UltimosAdapter.ViewHolder> {

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView imgcover;
            public MTextView lblTitulo;
            public MTextView lblFecha;
            public MTextView lblLocal;

            /**
             * Looks up the cover, title, date and local label views once per inflated row so
             * binding does not repeat the lookups.
             */
            public ViewHolder(ViewGroup v) {
                super(v);
                imgcover = (ImageView) v.findViewById(R.id.imgCover);
                lblTitulo = (MTextView) v.findViewById(R.id.lbl_row_manga_similar_titulo);
                lblFecha = (MTextView) v.findViewById(R.id.lbl_row_manga_similar_fecha);
                lblLocal = (MTextView) v.findViewById(R.id.lbl_row_manga_similar_local);
            }
        }

        /**
         * Grows by appending batches and is never trimmed, so positions stay stable for
         * notifyItemRangeInserted.
         */
        ArrayList<coreMarcador> marcadores = new ArrayList<coreMarcador>();

        /**
         * Adds the scroll listener and loads the first batch; with an empty list getItemCount() is
         * 0, so the bounds passed are 0 and 14.
         */
        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            recyclerView.addOnScrollListener(scrollListener);
            marcadores.addAll(coreMarcador.getMarcadores("", getItemCount(), getItemCount() + 14));
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
            // Removes the listener so a detached adapter no longer loads batches into the old
            // view.
            recyclerView.removeOnScrollListener(scrollListener);
        }

        RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int posicion = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

                // Loads more once 14 or fewer items remain past the last visible one: with 15
                // items and position 3 visible, 15 minus 3 is 12, so the next batch with bounds 15
                // and 29 is requested.
                if (getItemCount() - posicion <= 14) {
                    int desde = getItemCount();
                    marcadores.addAll(coreMarcador.getMarcadores("", getItemCount(), getItemCount() + 14));
                    // Only the newly appended rows are announced; an empty batch inserts a range
                    // of zero.
                    notifyItemRangeInserted(desde, getItemCount() - desde);
                }
            }
        };

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_manga_leido, parent, false);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // The row's context is cast to Activity because the dialogs and runOnUiThread below
            // need one.
            final Activity context = (Activity) holder.itemView.getContext();
            final coreMarcador marcador = marcadores.get(position);
            // Sets a fixed green background behind the cover while tryLoadImage fetches the image,
            // with mw_simple as its placeholder.
            holder.imgcover.setBackgroundColor(0xFF2E7D32);
            Application.getInstance().tryLoadImage(holder.itemView.getContext(), holder.imgcover, marcador.imagen, false, R.drawable.mw_simple, false);
            holder.lblTitulo.setText(marcador.titulo);
            // Converts lastAccess to millis and formats it relative to now with minute resolution.
            final String fecha = DateUtils.getRelativeTimeSpanString(Sistema.getDateInMillis(Sistema.getDate(marcador.lastAccess)), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
            holder.lblFecha.setText(fecha);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (marcador != null) {
                        // Asks for confirmation before resuming; the dialog is cancelable, and the
                        // negative button only closes it.
                        AlertDialog.Builder alerta = new AlertDialog.Builder(context);

                        alerta.setMessage(String.format(Locale.getDefault(), context.getString(R.string.ask_continue_reading_last), marcador.titulo));
                        alerta.setCancelable(true);

                        alerta.setPositiveButton(Html.fromHtml(context.getString(R.string.yes)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // A non-cancelable progress dialog covers the background load and
                                // is dismissed on the UI thread when the thread ends, whether it
                                // opened the reader or not.
                                final ProgressDialog progress = ProgressDialog.show(context, marcador.titulo, "Loading chapter, it can take a moment...", true);
                                progress.setCancelable(false);
                                progress.show();

                                Thread th = new Thread() {
                                    @Override
                                    public void run() {
                                        super.run();
                                        try {

                                            CoreManga manga;
                                            // Source 666 loads the manga from disk at
                                            // Sistema.BD_PATH plus the title with spaces turned to
                                            // underscores, so a title of "Dragon Ball" looks under
                                            // BD_PATH + "Dragon_Ball"; any other source is fetched
                                            // online.
                                            if (marcador.source != 666) {
                                                manga = CoreManga.getMangaOnline(marcador.manga, this);
                                            } else {
                                                manga = CoreManga.getMangaLocal(Sistema.BD_PATH + marcador.titulo.replace(" ", "_"));
                                            }

                                            if (manga != null) {

                                                Application.getInstance().setMangaActual(manga);
                                                // Sources are fetched synchronously on this worker
                                                // thread and stored on the manga before the
                                                // bookmark's source is looked up.
                                                ArrayList<CoreSources> sources = manga.getSourcesTask.call();
                                                manga.setFuentes(sources);

                                                // The reader only opens when both the bookmarked source and chapter are found
                                                for (CoreSources fuente : manga.getFuentes()) {
                                                    // Only the first source whose ID equals the
                                                    // bookmark's source is searched; chapters are loaded
                                                    // for it and the loop stops there even if no chapter
                                                    // matched.
                                                    if (fuente.ID.equals(marcador.source)) {
                                                        manga.getCapitulos(fuente, false);

                                                        for (CoreCapitulo cap : fuente.capitulos) {
                                                            // On the matching chapter it becomes the current
                                                            // chapter, its images are loaded, and the reader
                                                            // activity starts on the UI thread with request code
                                                            // 1.
                                                            if (cap.capitulo.equals(marcador.capitulo)) {
                                                                Application.getInstance().setCapituloActual(cap);
                                                                Application.getInstance().getCapituloActual().getImages(true);

                                                                context.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Intent intent = new Intent(context, iuMenuVisor.class);
                                                                        context.startActivityForResult(intent, 1);

                                                                        context.overridePendingTransition(R.anim.slide_up_back, R.anim.slide_down_back);
                                                                    }
                                                                });
                                                                break;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                        }


                                        context.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    progress.dismiss();
                                                } catch (Exception e) {
                                                }
                                            }
                                        });
                                    }
                                };
                                th.start();
                            }
                        });
                        alerta.setNegativeButton(Html.fromHtml(context.getString(R.string.no)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                        final AlertDialog alert = alerta.create();

                        alert.show();
                    }
                }
            });
            // The local label is set to INVISIBLE rather than GONE for online bookmarks, so every
            // card keeps the same height.
            if (marcador.source == 666) {
                holder.lblLocal.setVisibility(View.VISIBLE);
            } else {
                holder.lblLocal.setVisibility(View.INVISIBLE);
            }


            // A long press loads the manga behind a progress dialog and opens iuMenuManga with
            // request code 555; returning true consumes the press so the tap dialog does not open
            // too.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    final ProgressDialog progress = ProgressDialog.show(context, marcador.titulo, "Loading manga info, it can take a moment...", true);
                    progress.setCancelable(false);
                    progress.show();

                    Thread th = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {

                                final CoreManga manga;
                                if (marcador.source != 666) {
                                    manga = CoreManga.getMangaOnline(marcador.manga, this);
                                } else {
                                    manga = CoreManga.getMangaLocal(Sistema.BD_PATH + marcador.titulo.replace(" ", "_"));
                                }

                                if (manga != null) {
                                    context.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Setting the current manga on the UI thread, just
                                            // before the start, makes it available to iuMenuManga
                                            // when it opens.
                                            Application.getInstance().setMangaActual(manga);
                                            Intent intent = new Intent(context, iuMenuManga.class);
                                            context.startActivityForResult(intent, 555);

                                            context.overridePendingTransition(R.anim.slide_up_back, R.anim.slide_down_back);
                                        }
                                    });

                                }
                            } catch (Exception e) {
                            }


                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progress.dismiss();
                                }
                            });
                        }
                    };
                    th.start();
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return marcadores.size();
        }
    }

    /**
     * Trims and lowercases, then uppercases the first letter and each letter after a space: "
     * hello WORLD " becomes "Hello World". An empty or null input throws inside the try, and the
     * original t is returned unchanged.
     */
    public static String capitalizeWords(String t) {
        try {
            String s = t.trim().toLowerCase();
            char c;
            int l = s.length();
            c = Character.toUpperCase(s.charAt(0));
            s = c + s.substring(1);
            for (int i = 1; i < l; i++)
                if (s.charAt(i) == ' ') {
                    // Rebuilds the string around position i + 1; the input was trimmed, so a space
                    // is never the last character and i + 1 stays in range.
                    c = Character.toUpperCase(s.charAt(i + 1));
                    s = s.substring(0, i) + " " + c + s.substring(i + 2);
                }
            return s;
        } catch (Exception e) {
        }
        return t;
    }

    /**
     * Reports the JVM heap in use as totalMemory minus freeMemory, in bytes; -1 is returned only
     * if reading the runtime throws.
     */
    public static long getUsedMemorySize() {
        long usedSize = -1;
        try {
            Runtime info = Runtime.getRuntime();
            long freeSize = info.freeMemory();
            long totalSize = info.totalMemory();

            usedSize = totalSize - freeSize;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return usedSize;
    }
}
