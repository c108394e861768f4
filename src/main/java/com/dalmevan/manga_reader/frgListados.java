/*
 * Lists manga in a grid for one of three Tipo kinds (remote catalogue, favourites, local
 * downloads) and runs searches over them. Input comes from two places: the host activity's custom
 * action bar (title box, search and filter buttons, letter buttons), and a sliding panel here with
 * language, source and order spinners, an author box and a three-state button per genre. Every
 * search ends in the private synchronized buscar, which installs a MangaAdapter built around a
 * query for the current Tipo and writes the active filters to the action-bar label. It also opens,
 * deletes and unfavourites items, locks four genres under parental control, switches row styles
 * and restores scroll position.
 */
package com.dalmevan.manga_reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnenor.BaseDialogFragment;
import com.jalnenor.MActivity;
import com.jalnenor.MButton;
import com.jalnenor.MEditText;
import com.jalnenor.MGridView;
import com.jalnenor.MImageView;
import com.jalnenor.MSpinner;
import com.jalnenor.MTextView;
import com.jalnenor.SlidingLayer;
import com.jalnenor.ThreeStateButton;
import com.dalmevan.manga_reader.masters.CoreManga;
import com.dalmevan.manga_reader.masters.CoreSources;
import com.dalmevan.manga_reader.masters.MFragment;
import com.dalmevan.manga_reader.masters.MangaAdapter;
import com.dalmevan.manga_reader.masters.Sistema;
import com.dalmevan.manga_reader.masters.coreFavoritos;
import com.dalmevan.manga_reader.masters.iuDialogAlert;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Registers itself as a back-press listener on the host MActivity between onAttach and onDetach,
 * so a back press first closes the filter panel if it is open.
 */
public class frgListados extends MFragment implements MActivity.BackPressedListener {
    /**
     * Shared by every letter button on the action bar, wired in onCreateView. The button's own
     * text becomes the title query, so tapping a letter closes the filter panel and searches with
     * that letter as the title.
     */
    View.OnClickListener onClickLetras = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            slidingLayer.closeLayer(true);
            buscar(((MButton) v).getText().toString());
        }
    };
    /**
     * Handler for the action-bar search button. It is also reached through performClick from the
     * IME search action of both text fields, and from onActivityCreated to load the first list for
     * LOCAL and FAVORITO.
     */
    View.OnClickListener OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == btnbuscButton) {
                slidingLayer.closeLayer(true);
                try {
                    // Hiding the keyboard is best effort. When no view has focus, getCurrentFocus
                    // returns null and the resulting exception is swallowed, so the search below
                    // still runs.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception ex) {
                }

                buscar(txtTitulo.getText().toString());
            }

        }
    };
    /**
     * First visible grid position restored from saved state. A value of -1 means nothing to
     * restore, and onActivityCreated sets it back to -1 after applying it once.
     */
    int lastGridPosition = -1;
    /**
     * Both animations are shared by every setRowStyleAnimated call, which reconfigures them each
     * time instead of building new ones.
     */
    Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
    Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
    /**
     * Attached in onResume to the ADULT, ECCHI, YAOI and YURI buttons. While
     * Sistema.parentalControl is set, any tap forces all four back to FALSE (excluded), so their
     * state can't stay at include or neutral. It then shows a message whose button opens the
     * configuration dialog.
     */
    View.OnClickListener OnClickPaterno = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Sistema.parentalControl) {
                ADULT.setSate(ThreeStateButton.FALSE);
                ECCHI.setSate(ThreeStateButton.FALSE);
                YAOI.setSate(ThreeStateButton.FALSE);
                YURI.setSate(ThreeStateButton.FALSE);
                Sistema.showMessage(getString(R.string.imposible), getString(R.string.parental_active), R.drawable.ic_settings_black_little, R.drawable.ic_settings_black_little, getString(R.string.configuration), new iuDialogAlert.OnClickListener() {
                    @Override
                    public boolean onClick(Activity act) {
                        // The dialog action returns true and opens configuration 100 ms later
                        // through a post on txtTitulo, so showConfig runs after the current click
                        // has been handled.
                        txtTitulo.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showConfig();
                            }
                        }, 100);
                        return true;
                    }
                });
            }
        }
    };
    /**
     * txtTitulo, lblFiltrosAplicados, btnbuscButton and btnSlide are taken from the host's custom
     * action bar, not from root. The remaining views come from this fragment's own layout.
     */
    private MEditText txtTitulo;
    private MEditText txtAutor;
    private MSpinner cbIdioma;
    private MSpinner cbFuentes;
    private MSpinner cbOrden;
    /**
     * One three-state button per genre. buscar treats TRUE as a genre to include and FALSE as a
     * genre to exclude; any other state leaves the genre out of both lists.
     */
    private ThreeStateButton ACTION;
    private ThreeStateButton ADULT;
    private ThreeStateButton ADVENTURE;
    private ThreeStateButton COMEDY;
    private ThreeStateButton DOUJINSHI;
    private ThreeStateButton DRAMA;
    private ThreeStateButton ECCHI;
    private ThreeStateButton FANTASY;
    private ThreeStateButton GENDER_BENDER;
    private ThreeStateButton HAREM;
    private ThreeStateButton HISTORICAL;
    private ThreeStateButton HORROR;
    private ThreeStateButton JOSEI;
    private ThreeStateButton MARTIAL_ARTS;
    private ThreeStateButton MATURE;
    private ThreeStateButton MECHA;
    private ThreeStateButton MYSTERY;
    private ThreeStateButton ONE_SHOT;
    private ThreeStateButton PSYCHOLOGICAL;
    private ThreeStateButton ROMANCE;
    private ThreeStateButton SCHOOL_LIFE;
    private ThreeStateButton SCI_FI;
    private ThreeStateButton SEINEN;
    private ThreeStateButton SHOUJO;
    private ThreeStateButton SHOUJO_AI;
    private ThreeStateButton SHOUNEN;
    private ThreeStateButton SHOUNEN_AI;
    private ThreeStateButton SLICE_OF_LIFE;
    private ThreeStateButton SMUT;
    private ThreeStateButton SPORTS;
    private ThreeStateButton SUPERNATURAL;
    private ThreeStateButton TRAGEDY;
    private ThreeStateButton MANHWA;
    private ThreeStateButton YAOI;
    private ThreeStateButton YURI;
    private MTextView lblFiltrosAplicados;
    private MImageView btnbuscButton;
    private MImageView btnSlide;
    /**
     * The grid's adapter is replaced wholesale on each search rather than refilled, so anything
     * holding the old adapter stops seeing updates.
     */
    public MGridView gridMangas;
    private SlidingLayer slidingLayer;
    /**
     * Which listing this instance shows. It is set by newInstance, or restored from the saved
     * "tipo" ordinal when the fragment is recreated without it.
     */
    public Tipo tipo;
    /**
     * Inflated once and kept across onCreateView calls, so the panel's spinner, text and genre
     * states survive view recreation.
     */
    View root;
    /**
     * Progress panel. It is shown when a search starts and hidden by the grid's loading callbacks,
     * or straight away for LOCAL.
     */
    View loading;

    @Override
    public void UpdateList() {
        // Forces every visible cell to rebind by reinstalling the same adapter, which resets
        // scrolling, then jumps back to the first visible position captured before. Example: while
        // viewing from item 42 the reset would show item 0, and setSelection(42) returns the user
        // to where they were.
        int indicePosicion_Anterior = gridMangas.getFirstVisiblePosition();
        gridMangas.setAdapter(gridMangas.getAdapter());
        gridMangas.setSelection(indicePosicion_Anterior);
    }

    @Override
    public boolean onMBackPressed() {
        // Returns true only when the back press was spent closing an open filter panel. Otherwise
        // false lets the host apply its normal back behaviour.
        boolean eventConsumed = true;
        if (slidingLayer.isOpened()) {
            slidingLayer.closeLayer(true);
        } else {
            eventConsumed = false;
        }

        return eventConsumed;
    }

    /**
     * tipo is a plain field rather than an argument, so onSaveInstanceState stores its ordinal for
     * when the system recreates the fragment through the no-argument constructor.
     */
    static frgListados newInstance(Tipo tipo) {
        frgListados f = new frgListados();
        f.tipo = tipo;

        return f;
    }

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Bundle.getInt returns 0 for a missing key, which maps to FAVORITO, the first constant.
        // An ordinal outside the enum throws, the exception is ignored, and tipo stays null.
        if (tipo == null && savedInstanceState != null) {
            try {
                tipo = Tipo.values()[savedInstanceState.getInt("tipo")];
            } catch (Exception ex) {}
        }


        if (savedInstanceState != null) {
            try {
                // Position saved by onSaveInstanceState under "posicionGiro". It is applied later,
                // in the delayed task started by onActivityCreated.
                lastGridPosition = savedInstanceState.getInt("posicionGiro");

            } catch (Exception ex) {}


        }

        // The view tree is built only on the first call; later calls reuse root and its widget
        // states. The grid listeners and bindings below are still reassigned on every call.
        if (root == null) {
            root = inflater.inflate(R.layout.iumenulistado, container, false);
            this.loading = root.findViewById(R.id.loading_panel);
            txtAutor = (MEditText) root.findViewById(R.id.txtAutor);

            // Se llenan los idiomas
            cbIdioma = (MSpinner) root.findViewById(R.id.cbIdiomas);
            String[] idiomas = getResources().getStringArray(R.array.language);
            ArrayList<String> listado = new ArrayList<String>(Arrays.asList(idiomas));
            // A header entry is inserted at index 0, which shifts every real language up by one.
            // That is why the item click and buscar both subtract 1 from the selected position,
            // and why selecting the header yields -1.
            listado.add(0, getString(R.string.language));
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    getActivity(), R.layout.simple_spinner_item,
                    listado);
            adapter
                    .setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

            cbIdioma.setAdapter(adapter);
            cbIdioma.setSelection(0);
            // The source list is placed in the host's default data context under the key
            // "fuentes", which onDestroy removes. cbFuentes gets no adapter here, and buscar casts
            // its selected item to CoreSources to read the ID.
            try {
                ((iuMenuPrincipal)getActivity()).getDefaultDataContext().set("fuentes", Application.getInstance().SOURCES);
                cbFuentes = (MSpinner) root.findViewById(R.id.cbFuentes);
                cbFuentes.setSelection(0);
            } catch (Exception ex) {}

            try {
                ((iuMenuPrincipal)getActivity()).getDefaultDataContext().set("fuentes", Application.getInstance().SOURCES);
                cbOrden = (MSpinner) root.findViewById(R.id.cbOrden);
                String[] orderMangasBy = getResources().getStringArray(R.array.order_mangas_by);

                ArrayAdapter<String> adapterFuentes = new ArrayAdapter<String>(
                        getActivity(), R.layout.simple_spinner_item,
                        orderMangasBy);
                adapterFuentes
                        .setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                cbOrden.setAdapter(adapterFuentes);
                cbOrden.setSelection(0);

                // The order choice only reaches the query for REMOTO searches (BuscarOnline), so
                // the spinner is hidden for the other two kinds.
                if (tipo == Tipo.REMOTO)
                    cbOrden.setVisibility(View.VISIBLE);
                else
                    cbOrden.setVisibility(View.GONE);
            } catch (Exception ex) {}

            // Each genre field binds to the layout id "chk" followed by the same name that buscar
            // uses as its filter string.
            ACTION = (ThreeStateButton) root.findViewById(R.id.chkACTION);
            ADULT = (ThreeStateButton) root.findViewById(R.id.chkADULT);
            ADVENTURE = (ThreeStateButton) root.findViewById(R.id.chkADVENTURE);
            COMEDY = (ThreeStateButton) root.findViewById(R.id.chkCOMEDY);
            DOUJINSHI = (ThreeStateButton) root.findViewById(R.id.chkDOUJINSHI);
            DRAMA = (ThreeStateButton) root.findViewById(R.id.chkDRAMA);
            ECCHI = (ThreeStateButton) root.findViewById(R.id.chkECCHI);
            FANTASY = (ThreeStateButton) root.findViewById(R.id.chkFANTASY);
            GENDER_BENDER = (ThreeStateButton) root.findViewById(R.id.chkGENDER_BENDER);
            HAREM = (ThreeStateButton) root.findViewById(R.id.chkHAREM);
            HISTORICAL = (ThreeStateButton) root.findViewById(R.id.chkHISTORICAL);
            HORROR = (ThreeStateButton) root.findViewById(R.id.chkHORROR);
            JOSEI = (ThreeStateButton) root.findViewById(R.id.chkJOSEI);
            MARTIAL_ARTS = (ThreeStateButton) root.findViewById(R.id.chkMARTIAL_ARTS);
            MATURE = (ThreeStateButton) root.findViewById(R.id.chkMATURE);
            MECHA = (ThreeStateButton) root.findViewById(R.id.chkMECHA);
            MYSTERY = (ThreeStateButton) root.findViewById(R.id.chkMYSTERY);
            ONE_SHOT = (ThreeStateButton) root.findViewById(R.id.chkONE_SHOT);
            PSYCHOLOGICAL = (ThreeStateButton) root.findViewById(R.id.chkPSYCHOLOGICAL);
            ROMANCE = (ThreeStateButton) root.findViewById(R.id.chkROMANCE);
            SCHOOL_LIFE = (ThreeStateButton) root.findViewById(R.id.chkSCHOOL_LIFE);
            SCI_FI = (ThreeStateButton) root.findViewById(R.id.chkSCI_FI);
            SEINEN = (ThreeStateButton) root.findViewById(R.id.chkSEINEN);
            SHOUJO = (ThreeStateButton) root.findViewById(R.id.chkSHOUJO);
            SHOUJO_AI = (ThreeStateButton) root.findViewById(R.id.chkSHOUJO_AI);
            SHOUNEN = (ThreeStateButton) root.findViewById(R.id.chkSHOUNEN);
            SHOUNEN_AI = (ThreeStateButton) root.findViewById(R.id.chkSHOUNEN_AI);
            SLICE_OF_LIFE = (ThreeStateButton) root.findViewById(R.id.chkSLICE_OF_LIFE);
            SMUT = (ThreeStateButton) root.findViewById(R.id.chkSMUT);
            SPORTS = (ThreeStateButton) root.findViewById(R.id.chkSPORTS);
            SUPERNATURAL = (ThreeStateButton) root.findViewById(R.id.chkSUPERNATURAL);
            TRAGEDY = (ThreeStateButton) root.findViewById(R.id.chkTRAGEDY);
            MANHWA = (ThreeStateButton) root.findViewById(R.id.chkMANHWA);
            YAOI = (ThreeStateButton) root.findViewById(R.id.chkYAOI);
            YURI = (ThreeStateButton) root.findViewById(R.id.chkYURI);

            txtTitulo = ((iuMenuPrincipal)getActivity()).getCustomActionBar().txtTitulo;
            lblFiltrosAplicados = ((iuMenuPrincipal)getActivity()).getCustomActionBar().lblFiltrosAplicados;
            btnbuscButton = ((iuMenuPrincipal)getActivity()).getCustomActionBar().btnBuscar;
            ((iuMenuPrincipal)getActivity()).getCustomActionBar().setOnClickLetrasListener(new CustomActionBar.OnClickLetrasListener() {
                @Override
                public void OnClick(MButton but) {
                    // Letter buttons belong to the action bar. Their clicks are routed into
                    // onClickLetras so they close this fragment's panel and search this fragment's
                    // listing.
                    onClickLetras.onClick(but);
                }
            });

            gridMangas = (MGridView) root.findViewById(R.id.grid_listado);
            slidingLayer = (SlidingLayer) root.findViewById(R.id.sliding_filtros);
            btnSlide = ((iuMenuPrincipal)getActivity()).getCustomActionBar().btnFiltro;

            if (tipo == Tipo.LOCAL) {
            }
        } else {
            // Reusing root requires detaching it from its previous container, because an Android
            // view can have only one parent. When it has no parent the cast of null fails and the
            // exception is ignored.
            try {
                ((ViewGroup) root.getParent()).removeView(root);
            } catch (Exception ex) {
            }
        }

        // Definimos todo lo necesario para la gridView
        gridMangas.setOnLoadingListener(new MGridView.OnLoadingListener() {
            // onStartLoading does nothing. The panel appears on onInitLoading and hides on either
            // onEndLoading or onDataRecived, which is how REMOTO and FAVORITO searches hide it,
            // since buscar only hides it itself for LOCAL.
            @Override
            public void onStartLoading() {
            }

            @Override
            public void onInitLoading() {
                if (loading != null)
                    loading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onEndLoading() {
                if (loading != null)
                    loading.setVisibility(View.GONE);
            }

            @Override
            public void onDataRecived() {
                if (loading != null)
                    loading.setVisibility(View.GONE);
            }
        });

        gridMangas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The tapped manga is stored as the application's current manga before the detail
                // screen is started.
                Application.getInstance().setMangaActual(((MangaAdapter) gridMangas.getAdapter()).getItem(position));
                try {
                    // A visible notification, for example a pending delete confirmation, is
                    // dismissed together with the action-bar options before leaving. Failures such
                    // as a missing notificator are ignored.
                    if (((iuMenuPrincipal)getActivity()).notificator.status == NotificationMessage.Status.SHOW) {
                        ((iuMenuPrincipal)getActivity()).notificator.Hide();
                        ((iuMenuPrincipal)getActivity()).getCustomActionBar().hideOptions();
                    }
                } catch (Exception ignored) {

                }

                Intent intent = new Intent(getActivity(), iuMenuManga.class);
                // Passes the language index with the header offset removed: spinner position 3
                // becomes 2, and the header at 0 becomes -1.
                intent.putExtra("idioma", cbIdioma.getSelectedItemPosition() - 1);
                // Request code 555 is matched in onActivityResult to refresh the grid after
                // returning.
                startActivityForResult(intent, 555);


                getActivity().overridePendingTransition(R.anim.slide_up_back, R.anim.slide_down_back);
            }
        });
        gridMangas.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           final int position, long id) {
                // Only LOCAL and FAVORITO offer an action on long press. For REMOTO the method
                // returns false, so the press is not consumed.
                boolean retorno = false;
                final MangaAdapter adapter = (MangaAdapter) gridMangas.getAdapter();

                if (tipo == Tipo.LOCAL) {
                    final CoreManga manga = adapter.getItem(position);
                    NotificationMessage.Builder builder = new NotificationMessage.Builder()
                            .Icon(R.drawable.ic_delete_black)
                            .ButtonsText(getString(R.string.accept), getString(R.string.cancel))
                            .Title(String.format(getString(R.string.ask_delete_manga), manga.titulo))
                            .OnButonClickListener(new NotificationMessage.OnButonClickListener() {
                                @Override
                                public void onClick(NotificationMessage.OnButonClickListener.Button buton) {
                                    if (buton == Button.ACEPT) {
                                        // The confirmation deletes the directory at manga.web.
                                        // Only when Sistema.deleteDirectory reports success is the
                                        // item removed from the adapter's own list and the grid
                                        // redrawn; the item is looked up again by position at
                                        // confirm time.
                                        if (Sistema.deleteDirectory(new File(manga.web))) {
                                            adapter.getItemsList().remove(adapter.getItem(position));
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            });

                    ((iuMenuPrincipal)getActivity()).notificate(builder);

                    retorno = true;
                } else if (tipo == Tipo.FAVORITO) {
                    final CoreManga manga = adapter.getItem(position);
                    NotificationMessage.Builder builder = new NotificationMessage.Builder()
                            .Icon(R.drawable.ic_delete_black)
                            .ButtonsText(getString(R.string.accept), getString(R.string.cancel))
                            .Title(String.format(getString(R.string.ask_delete_favourite), manga.titulo))
                            .OnButonClickListener(new NotificationMessage.OnButonClickListener() {
                                @Override
                                public void onClick(NotificationMessage.OnButonClickListener.Button buton) {
                                    if (buton == Button.ACEPT) {
                                        // Whichever listener method fires, the search is rerun
                                        // with no title text, so the grid reloads from the
                                        // favourites store. The author box and genre buttons still
                                        // apply to that reload.
                                        coreFavoritos.deleteFavorito(manga, new coreFavoritos.FavoritoListener() {
                                            @Override
                                            public void onFavoritoAgregado(boolean ok) {
                                                buscar("");
                                            }

                                            @Override
                                            public void onFavoritoBorrado(boolean ok) {
                                                buscar("");
                                            }

                                            @Override
                                            public void isFavorito(boolean resp) {
                                                buscar("");
                                            }
                                        });
                                    }
                                }
                            });

                    ((iuMenuPrincipal)getActivity()).notificate(builder);

                    retorno = true;
                }

                return retorno;
            }
        });

        gridMangas.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Scroll offset recorded at the last show or hide decision, starting at 0.
            private int mInitialScroll = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int currentFirstVisPos = gridMangas.computeVerticalScrollOffset();

                // Acts only after the offset has moved at least 15 from the last decision point.
                // Example: going from 0 to 20 grows the offset, so the action bar hides and 20
                // becomes the new reference. Coming back to 4 (a change of 16) shows it again. Any
                // such move also closes the filter panel.
                if (Math.abs(currentFirstVisPos - mInitialScroll) >= 15) {
                    boolean scrollUp = (currentFirstVisPos > mInitialScroll);

                    if (scrollUp)
                        ((iuMenuPrincipal)getActivity()).getCustomActionBar().Hide();
                    else
                        ((iuMenuPrincipal)getActivity()).getCustomActionBar().Show();

                    slidingLayer.closeLayer(true);

                    mInitialScroll = currentFirstVisPos;
                }
            }

        });

        txtAutor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean retorno = false;
                // The IME search key on the author box acts like the search button, which searches
                // by the title box text. Returning true consumes the key.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    retorno = true;
                    btnbuscButton.performClick();
                }

                return retorno;
            }
        });
        txtTitulo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean retorno = false;
                // Same for the title box, so both fields end up in the single OnClick handler.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    retorno = true;
                    btnbuscButton.performClick();
                }

                return retorno;
            }
        });

        btnbuscButton.setOnClickListener(OnClick);
        btnSlide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The filter button toggles the sliding panel open or closed.
                if (slidingLayer.isOpened()) {
                    slidingLayer.closeLayer(true);
                } else {
                    slidingLayer.openLayer(true);
                }
            }
        });


        // tipo must be non-null by now, because switching on a null enum throws. Each kind binds
        // the grid to its own context name.
        switch (tipo) {
            case REMOTO:
                gridMangas.setBindingContext("BUSQUEDA_REMOTA", null);
                break;

            case FAVORITO:
                gridMangas.setBindingContext("BUSQUEDA_FAVORITA", null);
                break;

            case LOCAL:
                gridMangas.setBindingContext("BUSQUEDA_LOCAL", null);
                break;

        }
        // The search widgets live on the activity's action bar rather than in root, so they are
        // cleared whenever the view is created to avoid showing text from a previous listing.
        txtTitulo.setText("");
        txtAutor.setText("");

        lblFiltrosAplicados.setText("");

        // Vemos si debemos mostrar la guia de búsqueda
        boolean mostrarGuiaBusqueda = frgConfiguracion.getPreferences().getBoolean("guiaBusqueda", true);
        // The search guide is shown once: the preference is written as false right after showing
        // it, so later creations skip it.
        if (mostrarGuiaBusqueda) {
            DialogTimer dialog = DialogTimer.newInstance(getString(R.string.help), getString(R.string.how_to_search), 20);
            dialog.show(getFragmentManager().beginTransaction(), "visor_info", false);

            frgConfiguracion.getPreferences().edit().putBoolean("guiaBusqueda", false).commit();


        }

        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {

            // The grid refresh runs only for the detail screen launched with request code 555, and
            // only when it finished with RESULT_OK. Favourites are also searched again, so the
            // list reflects any change in the favourites store.
            if (requestCode == 555 && resultCode == Activity.RESULT_OK) {
                gridMangas.getAdapter().notifyDataSetChanged();
                if (tipo == Tipo.FAVORITO)
                    buscar("");
            }
            // The host's last-read adapter is updated whatever the result, as long as the host is
            // an iuMenuPrincipal.
            if (getActivity() != null && getActivity() instanceof iuMenuPrincipal)
            {
                ((iuMenuPrincipal) getActivity()).updateLastReadAdapter();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reads every genre button into include and exclude lists and passes them, with the spinners
     * and author text, to the private buscar. Each literal is trimmed, so a name with trailing
     * tabs and spaces becomes just the genre name. buscarFiltroRapido's parental check and the
     * label code compare against these trimmed names. Any exception, such as cbFuentes having no
     * selection, is logged instead of thrown.
     */
    void buscar(String titulo) {
        // The panel is made visible before the lists are built; the private overload sets it
        // again.
        loading.setVisibility(View.VISIBLE);
        try {
            ArrayList<String> filtros = new ArrayList<>();
            if (ACTION.getState() == ThreeStateButton.TRUE)
                filtros.add("ACTION \t\t ".trim());

            if (ADULT.getState() == ThreeStateButton.TRUE)
                filtros.add("ADULT \t\t ".trim());

            if (ADVENTURE.getState() == ThreeStateButton.TRUE)
                filtros.add("ADVENTURE \t ".trim());

            if (COMEDY.getState() == ThreeStateButton.TRUE)
                filtros.add("COMEDY \t\t ".trim());

            if (DOUJINSHI.getState() == ThreeStateButton.TRUE)
                filtros.add("DOUJINSHI \t ".trim());

            if (DRAMA.getState() == ThreeStateButton.TRUE)
                filtros.add("DRAMA \t\t ".trim());

            if (ECCHI.getState() == ThreeStateButton.TRUE)
                filtros.add("ECCHI \t\t ".trim());

            if (FANTASY.getState() == ThreeStateButton.TRUE)
                filtros.add("FANTASY \t ".trim());

            if (GENDER_BENDER.getState() == ThreeStateButton.TRUE)
                filtros.add("GENDER_BENDER".trim());

            if (HAREM.getState() == ThreeStateButton.TRUE)
                filtros.add("HAREM \t\t ".trim());

            if (HISTORICAL.getState() == ThreeStateButton.TRUE)
                filtros.add("HISTORICAL \t ".trim());

            if (HORROR.getState() == ThreeStateButton.TRUE)
                filtros.add("HORROR \t\t ".trim());

            if (JOSEI.getState() == ThreeStateButton.TRUE)
                filtros.add("JOSEI \t\t ".trim());

            if (MARTIAL_ARTS.getState() == ThreeStateButton.TRUE)
                filtros.add("MARTIAL_ARTS ".trim());

            if (MATURE.getState() == ThreeStateButton.TRUE)
                filtros.add("MATURE \t\t ".trim());

            if (MECHA.getState() == ThreeStateButton.TRUE)
                filtros.add("MECHA \t\t ".trim());

            if (MYSTERY.getState() == ThreeStateButton.TRUE)
                filtros.add("MYSTERY \t ".trim());

            if (ONE_SHOT.getState() == ThreeStateButton.TRUE)
                filtros.add("ONE_SHOT \t ".trim());

            if (PSYCHOLOGICAL.getState() == ThreeStateButton.TRUE)
                filtros.add("PSYCHOLOGICAL".trim());

            if (ROMANCE.getState() == ThreeStateButton.TRUE)
                filtros.add("ROMANCE \t ".trim());

            if (SCHOOL_LIFE.getState() == ThreeStateButton.TRUE)
                filtros.add("SCHOOL_LIFE  ".trim());

            if (SCI_FI.getState() == ThreeStateButton.TRUE)
                filtros.add("SCI_FI \t\t ".trim());

            if (SEINEN.getState() == ThreeStateButton.TRUE)
                filtros.add("SEINEN \t\t ".trim());

            if (SHOUJO.getState() == ThreeStateButton.TRUE)
                filtros.add("SHOUJO \t\t ".trim());

            if (SHOUJO_AI.getState() == ThreeStateButton.TRUE)
                filtros.add("SHOUJO_AI \t ".trim());

            if (SHOUNEN.getState() == ThreeStateButton.TRUE)
                filtros.add("SHOUNEN \t ".trim());

            if (SHOUNEN_AI.getState() == ThreeStateButton.TRUE)
                filtros.add("SHOUNEN_AI \t ".trim());

            if (SLICE_OF_LIFE.getState() == ThreeStateButton.TRUE)
                filtros.add("SLICE_OF_LIFE".trim());

            if (SMUT.getState() == ThreeStateButton.TRUE)
                filtros.add("SMUT \t\t ".trim());

            if (SPORTS.getState() == ThreeStateButton.TRUE)
                filtros.add("SPORTS \t\t ".trim());

            if (SUPERNATURAL.getState() == ThreeStateButton.TRUE)
                filtros.add("SUPERNATURAL ".trim());

            if (TRAGEDY.getState() == ThreeStateButton.TRUE)
                filtros.add("TRAGEDY \t ".trim());

            if (MANHWA.getState() == ThreeStateButton.TRUE)
                filtros.add("MANHWA \t\t ".trim());

            if (YAOI.getState() == ThreeStateButton.TRUE)
                filtros.add("YAOI \t\t ".trim());

            if (YURI.getState() == ThreeStateButton.TRUE)
                filtros.add("YURI \t\t ".trim());


            // Controlamos los no filtros
            ArrayList<String> noFiltros = new ArrayList<String>();
            // A button in FALSE state puts its genre in the exclude list. A genre lands in at most
            // one of the two lists because each button has a single state.
            if (ACTION.getState() == ThreeStateButton.FALSE)
                noFiltros.add("ACTION \t\t ".trim());

            if (ADULT.getState() == ThreeStateButton.FALSE)
                noFiltros.add("ADULT \t\t ".trim());

            if (ADVENTURE.getState() == ThreeStateButton.FALSE)
                noFiltros.add("ADVENTURE \t ".trim());

            if (COMEDY.getState() == ThreeStateButton.FALSE)
                noFiltros.add("COMEDY \t\t ".trim());

            if (DOUJINSHI.getState() == ThreeStateButton.FALSE)
                noFiltros.add("DOUJINSHI \t ".trim());

            if (DRAMA.getState() == ThreeStateButton.FALSE)
                noFiltros.add("DRAMA \t\t ".trim());

            if (ECCHI.getState() == ThreeStateButton.FALSE)
                noFiltros.add("ECCHI \t\t ".trim());

            if (FANTASY.getState() == ThreeStateButton.FALSE)
                noFiltros.add("FANTASY \t ".trim());

            if (GENDER_BENDER.getState() == ThreeStateButton.FALSE)
                noFiltros.add("GENDER_BENDER".trim());

            if (HAREM.getState() == ThreeStateButton.FALSE)
                noFiltros.add("HAREM \t\t ".trim());

            if (HISTORICAL.getState() == ThreeStateButton.FALSE)
                noFiltros.add("HISTORICAL \t ".trim());

            if (HORROR.getState() == ThreeStateButton.FALSE)
                noFiltros.add("HORROR \t\t ".trim());

            if (JOSEI.getState() == ThreeStateButton.FALSE)
                noFiltros.add("JOSEI \t\t ".trim());

            if (MARTIAL_ARTS.getState() == ThreeStateButton.FALSE)
                noFiltros.add("MARTIAL_ARTS ".trim());

            if (MATURE.getState() == ThreeStateButton.FALSE)
                noFiltros.add("MATURE \t\t ".trim());

            if (MECHA.getState() == ThreeStateButton.FALSE)
                noFiltros.add("MECHA \t\t ".trim());

            if (MYSTERY.getState() == ThreeStateButton.FALSE)
                noFiltros.add("MYSTERY \t ".trim());

            if (ONE_SHOT.getState() == ThreeStateButton.FALSE)
                noFiltros.add("ONE_SHOT \t ".trim());

            if (PSYCHOLOGICAL.getState() == ThreeStateButton.FALSE)
                noFiltros.add("PSYCHOLOGICAL".trim());

            if (ROMANCE.getState() == ThreeStateButton.FALSE)
                noFiltros.add("ROMANCE \t ".trim());

            if (SCHOOL_LIFE.getState() == ThreeStateButton.FALSE)
                noFiltros.add("SCHOOL_LIFE  ".trim());

            if (SCI_FI.getState() == ThreeStateButton.FALSE)
                noFiltros.add("SCI_FI \t\t ".trim());

            if (SEINEN.getState() == ThreeStateButton.FALSE)
                noFiltros.add("SEINEN \t\t ".trim());

            if (SHOUJO.getState() == ThreeStateButton.FALSE)
                noFiltros.add("SHOUJO \t\t ".trim());

            if (SHOUJO_AI.getState() == ThreeStateButton.FALSE)
                noFiltros.add("SHOUJO_AI \t ".trim());

            if (SHOUNEN.getState() == ThreeStateButton.FALSE)
                noFiltros.add("SHOUNEN \t ".trim());

            if (SHOUNEN_AI.getState() == ThreeStateButton.FALSE)
                noFiltros.add("SHOUNEN_AI \t ".trim());

            if (SLICE_OF_LIFE.getState() == ThreeStateButton.FALSE)
                noFiltros.add("SLICE_OF_LIFE".trim());

            if (SMUT.getState() == ThreeStateButton.FALSE)
                noFiltros.add("SMUT \t\t ".trim());

            if (SPORTS.getState() == ThreeStateButton.FALSE)
                noFiltros.add("SPORTS \t\t ".trim());

            if (SUPERNATURAL.getState() == ThreeStateButton.FALSE)
                noFiltros.add("SUPERNATURAL ".trim());

            if (TRAGEDY.getState() == ThreeStateButton.FALSE)
                noFiltros.add("TRAGEDY \t ".trim());

            if (MANHWA.getState() == ThreeStateButton.FALSE)
                noFiltros.add("MANHWA \t\t ".trim());

            if (YAOI.getState() == ThreeStateButton.FALSE)
                noFiltros.add("YAOI \t\t ".trim());

            if (YURI.getState() == ThreeStateButton.FALSE)
                noFiltros.add("YURI \t\t ".trim());

            // The raw spinner position is passed, and the private overload removes the header
            // offset. Source ID and order index are passed for every Tipo, though only REMOTO uses
            // them.
            buscar(titulo, cbIdioma.getSelectedItemPosition(), txtAutor.getText().toString(), filtros, noFiltros,
                    ((CoreSources)cbFuentes.getSelectedItem()).ID,
                    cbOrden.getSelectedItemPosition());


        } catch (Exception e) {
            Sistema.c_ControlErrores.addToLog(e.toString());
        }

    }

    /**
     * Quick filter for a single genre. The first child of v's parent LinearLayout is compared with
     * each genre button, and the matching genre becomes the only include filter. All other genre
     * states are ignored and no exclusions are sent. If v's parent is not a LinearLayout, the cast
     * throws and the error is logged.
     */
    public void buscarFiltroRapido(View v) {

        try {
            slidingLayer.closeLayer(true);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
        }
        try {
            ArrayList<String> filtros = new ArrayList<>();
            // The else-if chain stops at the first match, so filtros holds at most one name. If no
            // button matches, it stays empty and the search runs without genre filters.
            if (ACTION.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("ACTION \t\t ".trim());
            else if (ADULT.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("ADULT \t\t ".trim());
            else if (ADVENTURE.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("ADVENTURE \t ".trim());
            else if (COMEDY.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("COMEDY \t\t ".trim());
            else if (DOUJINSHI.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("DOUJINSHI \t ".trim());
            else if (DRAMA.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("DRAMA \t\t ".trim());
            else if (ECCHI.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("ECCHI \t\t ".trim());
            else if (FANTASY.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("FANTASY \t ".trim());
            else if (GENDER_BENDER.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("GENDER_BENDER".trim());
            else if (HAREM.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("HAREM \t\t ".trim());
            else if (HISTORICAL.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("HISTORICAL \t ".trim());
            else if (HORROR.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("HORROR \t\t ".trim());
            else if (JOSEI.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("JOSEI \t\t ".trim());
            else if (MARTIAL_ARTS.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("MARTIAL_ARTS ".trim());
            else if (MATURE.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("MATURE \t\t ".trim());
            else if (MECHA.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("MECHA \t\t ".trim());
            else if (MYSTERY.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("MYSTERY \t ".trim());
            else if (ONE_SHOT.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("ONE_SHOT \t ".trim());
            else if (PSYCHOLOGICAL.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("PSYCHOLOGICAL".trim());
            else if (ROMANCE.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("ROMANCE \t ".trim());
            else if (SCHOOL_LIFE.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("SCHOOL_LIFE  ".trim());
            else if (SCI_FI.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("SCI_FI \t\t ".trim());
            else if (SEINEN.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("SEINEN \t\t ".trim());
            else if (SHOUJO.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("SHOUJO \t\t ".trim());
            else if (SHOUJO_AI.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("SHOUJO_AI \t ".trim());
            else if (SHOUNEN.equals(((LinearLayout) v.getParent()).getChildAt(0))) 
                filtros.add("SHOUNEN \t ".trim());
            else if (SHOUNEN_AI.equals(((LinearLayout) v.getParent()).getChildAt(0))) 
                filtros.add("SHOUNEN_AI \t ".trim());
            else if (SLICE_OF_LIFE.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("SLICE_OF_LIFE".trim());
            else if (SMUT.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("SMUT \t\t ".trim());
            else if (SPORTS.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("SPORTS \t\t ".trim());
            else if (SUPERNATURAL.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("SUPERNATURAL ".trim());
            else if (TRAGEDY.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("TRAGEDY \t ".trim());
            else if (MANHWA.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("MANHWA \t\t ".trim());
            else if (YAOI.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("YAOI \t\t ".trim());
            else if (YURI.equals(((LinearLayout) v.getParent()).getChildAt(0)))
                filtros.add("YURI \t\t ".trim());

            // Controlamos los no filtros
            ArrayList<String> noFiltros = new ArrayList<String>();
            // A quick filter on ADULT, ECCHI, YAOI or YURI while that button is in FALSE state
            // shows the parental-control message instead of searching. Parental control forces
            // those four to FALSE, so this blocks them. With control off, the same check also
            // triggers for a button the user set to FALSE.
            if ((filtros.contains("ADULT") && ADULT.getState() == ThreeStateButton.FALSE) || (filtros.contains("ECCHI") && ECCHI.getState() == ThreeStateButton.FALSE)
                    || (filtros.contains("YAOI") && YAOI.getState() == ThreeStateButton.FALSE) || (filtros.contains("YURI") && YURI.getState() == ThreeStateButton.FALSE)) {
                Sistema.showMessage(getString(R.string.imposible), getString(R.string.parental_active),
                        R.drawable.ic_settings_black_little, R.drawable.ic_settings_black_little, getString(R.string.configuration), new iuDialogAlert.OnClickListener() {
                            @Override
                            public boolean onClick(Activity act) {
                                txtTitulo.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showConfig();
                                    }
                                }, 100);
                                return true;
                            }
                        });
            } else {
                // A quick search clears the title but keeps the author text, language, source and
                // order.
                buscar("", cbIdioma.getSelectedItemPosition(), txtAutor.getText().toString(), filtros, noFiltros,
                        ((CoreSources)cbFuentes.getSelectedItem()).ID,
                        cbOrden.getSelectedItemPosition());
            }
        } catch (Exception e) {
            Sistema.c_ControlErrores.addToLog(e.toString());
        }

    }

    /**
     * Opens the configuration dialog. When the dialog is destroyed the parental setting is
     * reapplied: if on, the four restricted genres are forced to FALSE and the container of the
     * ADULT button is hidden; if off, that container is shown again. The last show argument is
     * true in portrait and false in landscape, per Sistema.isLandscape. Errors are printed, not
     * rethrown.
     */
    void showConfig() {
        try {
            frgConfiguracion frg = frgConfiguracion.newInstance();
            frg.setOnDestroyListener(new BaseDialogFragment.OnActivityDestroy() {

                @Override
                public void destroy(Object data) {
                    if (Sistema.parentalControl) {
                        ADULT.setSate(ThreeStateButton.FALSE);
                        ECCHI.setSate(ThreeStateButton.FALSE);
                        YAOI.setSate(ThreeStateButton.FALSE);
                        YURI.setSate(ThreeStateButton.FALSE);

                        ((ViewGroup) ADULT.getParent()).setVisibility(View.GONE);
                    } else
                        ((ViewGroup) ADULT.getParent()).setVisibility(View.VISIBLE);
                }
            }).show(getFragmentManager().beginTransaction(), "frgConfiguracion", !Sistema.isLandscape());
        } catch (Exception ex) { ex.printStackTrace();}
    }

    /**
     * Synchronized on the fragment instance, so two callers cannot install adapters at the same
     * time. The parameters are final because the query objects built below capture them.
     */
    private synchronized void buscar(final String titulo, final Integer languaje, final String autor,
                                     final ArrayList<String> tipos, final ArrayList<String> noTipos, final int fuente, final int orderBy) {
        loading.setVisibility(View.VISIBLE);

        // La posición 0 del combo es el título "idioma"
        final Integer idioma = languaje -1;
        // languaje is the raw spinner position, so 0 (the language header) becomes -1 and 1
        // becomes 0, the first real language.
        try {
            switch (tipo) {
                case REMOTO:
                    // REMOTO is the only kind that passes source ID and order. The grid's loading
                    // callbacks hide the panel for it.
                    gridMangas.setAdapter(new MangaAdapter(getContext(), gridMangas, new CoreManga.BuscarOnline(titulo, idioma, autor, tipos, noTipos, fuente, orderBy)));
                    break;

                case FAVORITO: {
                    // Without a signed-in user the favourites query receives a null user id.
                    String userid = null;
                    if (Application.getInstance().getCurrentUser() != null) {
                        userid = Application.getInstance().getCurrentUser()._id.toString();
                    }

                    gridMangas.setAdapter(new MangaAdapter(getContext(), gridMangas, new CoreManga.BuscarFavoritos(userid, titulo, idioma, autor, tipos, noTipos)));
                }
                break;

                case LOCAL:
                    // LOCAL loads every item at once through LoadItems, so incremental loading is
                    // switched off with -1 and the panel can be hidden right away.
                    gridMangas.setIncrementalLoadingTrigger(-1);
                    gridMangas.setAdapter(new MangaAdapter(getContext(), gridMangas, new CoreManga.BuscarLocal(
                            titulo, idioma, autor, tipos, noTipos).LoadItems()));
                    loading.setVisibility(View.GONE);
                    break;

            }
            // Asks the newly installed adapter to redraw.
            gridMangas.getAdapter().notifyDataSetChanged();

            // Creamos la etiqueta de los filtros
            String filtro = "";
            // The label lists the included names separated by commas, then the excluded names
            // prefixed with NOT. Example: tipos [ACTION, DRAMA] and noTipos [YAOI] give "ACTION,
            // DRAMA, NOT YAOI".
            int i = 0;
            if (tipos.size() > 0) {
                // The loop stops one short so the last name can be appended without a trailing
                // comma; when it ends, i equals size minus 1, which is 0 for a single name.
                for (i = 0; i < tipos.size() - 1; i++)
                    filtro += tipos.get(i).toUpperCase(Locale.getDefault()) + ", ";

                filtro += tipos.get(i);
            }

            if (noTipos.size() > 0) {
                i = 0;
                if (filtro.length() > 0)
                    filtro += ", ";

                for (i = 0; i < noTipos.size() - 1; i++) {
                    String aux = noTipos.get(i).toUpperCase(Locale.getDefault());
                    // Inside the loop, an ADULT exclusion is listed only while the container
                    // holding the ADULT button is visible, keeping the parental-control lock out
                    // of the label.
                    if (!aux.equals("ADULT") || ((ViewGroup) ADULT.getParent()).getVisibility() == View.VISIBLE)
                        filtro += "NOT " + aux + ", ";
                }

                filtro += "NOT " + noTipos.get(i);
            }

            // With no filters at all the label is cleared; otherwise the localized prefix is shown
            // followed by the list.
            if (filtro.length() == 0) {
                lblFiltrosAplicados.setText("");
            } else {
                lblFiltrosAplicados.setText(getString(R.string.active_filters) + " " + filtro);
            }
        } catch (Exception ex) {
            Sistema.c_ControlErrores.addToLog(ex.toString());
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Applies the stored row style once the view exists. LOCAL and FAVORITO load at once
        // through a simulated search-button press, while REMOTO waits for the user to search.
        setRowStile(Sistema.lastRowDisplaySelected);
        if (tipo == Tipo.LOCAL || tipo == Tipo.FAVORITO)
            btnbuscButton.performClick();

        // After 350 ms the host's navigation drawer is closed if present, and any saved grid
        // position is applied once and then reset to -1. Failures, such as a fragment no longer
        // attached, are ignored.
        gridMangas.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    DrawerLayout drawer = (DrawerLayout) ((MActivity) getActivity()).findViewById(R.id.drawer_layout);
                    if (drawer != null)
                        drawer.closeDrawer(getActivity().findViewById(R.id.navigation_drawer));

                    if (lastGridPosition > -1) {
                        gridMangas.setSelection(lastGridPosition);
                        lastGridPosition = -1;
                    }
                } catch (Exception ex){}
            }
        }, 350);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the first visible position and the Tipo ordinal under the keys that onCreateView
        // reads back.
        outState.putInt("posicionGiro", gridMangas.getFirstVisiblePosition());
        outState.putInt("tipo", tipo.ordinal());
    }

    /**
     * Cross-fades a row-style change. The grid fades out over 300 ms, the style is switched, and
     * after a further 500 ms it fades back in over 300 ms. Nothing happens before gridMangas
     * exists.
     */
    public void setRowStyleAnimated(final int row_style) {
        if (gridMangas != null) {
            fadeOut.setInterpolator(new AccelerateInterpolator());
            fadeOut.setDuration(300);
            fadeOut.setFillEnabled(true);
            // Fill-after keeps the grid transparent between the end of the fade-out and the start
            // of the fade-in, instead of snapping back to opaque.
            fadeOut.setFillAfter(true);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // setRowStile also writes the choice to preferences, so the new style survives
                    // restarts.
                    setRowStile(row_style);
                    gridMangas.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            fadeIn.setInterpolator(new DecelerateInterpolator());
                            fadeIn.setDuration(300);

                            gridMangas.startAnimation(fadeIn);
                        }
                    }, 500);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            gridMangas.startAnimation(fadeOut);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listeners for the four restricted genres are set, and the parental state reapplied,
        // on every resume. A change made in configuration while away therefore takes effect on
        // return.
        ADULT.setOnClickListener(OnClickPaterno);
        ECCHI.setOnClickListener(OnClickPaterno);
        YAOI.setOnClickListener(OnClickPaterno);
        YURI.setOnClickListener(OnClickPaterno);
        if (Sistema.parentalControl) {
            ((ViewGroup) ADULT.getParent()).setVisibility(View.GONE);

            ADULT.setSate(ThreeStateButton.FALSE);
            ECCHI.setSate(ThreeStateButton.FALSE);
            YAOI.setSate(ThreeStateButton.FALSE);
            YURI.setSate(ThreeStateButton.FALSE);
        } else {
            ((ViewGroup) ADULT.getParent()).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses the column count and cell layout for a row style, then stores the style in
     * Sistema.lastRowDisplaySelected and in preferences. Unknown values change nothing. An
     * exception inside a case is swallowed and skips the save as well.
     */
    private void setRowStile(int row_style) {
        switch (row_style) {
            case Application.ROW_SINGLE:

                try {
                    gridMangas.setNumColumns(1);
                    gridMangas.setItemView(R.layout.row_manga_list);
                    Sistema.lastRowDisplaySelected = row_style;
                    frgConfiguracion.getPreferences().edit().putInt("lastRowDisplaySelected", Sistema.lastRowDisplaySelected).commit();
                } catch (Exception ex) {

                }

                break;

            case Application.ROW_DETAIL:

                try {
                    // Column counts come from the grid width divided by a per-style cell width in
                    // dp: 370 for detail, 150 for styled and 340 for styled2.
                    gridMangas.setNumColumns(getNumColumns(370));
                    gridMangas.setItemView(R.layout.row_manga_detail);
                    Sistema.lastRowDisplaySelected = row_style;
                    frgConfiguracion.getPreferences().edit().putInt("lastRowDisplaySelected", Sistema.lastRowDisplaySelected).commit();
                } catch (Exception ex) {
                }

                break;

            case Application.ROW_STYLED:

                try {
                    gridMangas.setNumColumns(getNumColumns(150));
                    gridMangas.setItemView(R.layout.row_manga_fashion);
                    Sistema.lastRowDisplaySelected = row_style;
                    frgConfiguracion.getPreferences().edit().putInt("lastRowDisplaySelected", Sistema.lastRowDisplaySelected).commit();
                } catch (Exception ex) {
                }

                break;

            case Application.ROW_STYLED2:
                try {
                    gridMangas.setNumColumns(getNumColumns(340));
                    gridMangas.setItemView(R.layout.row_manga_fashion2);
                    // For the second styled layout, exactly two columns are collapsed to one; one,
                    // three or more stay as computed. Example: 340 dp at density 2 is 680 px, so a
                    // 1440 px grid gives 2 and ends with 1, while 2160 px gives 3.
                    if (gridMangas.getNumColumnsCompat() == 2)
                        gridMangas.setNumColumns(1);

                    Sistema.lastRowDisplaySelected = row_style;
                    frgConfiguracion.getPreferences().edit().putInt("lastRowDisplaySelected", Sistema.lastRowDisplaySelected).commit();

                } catch (Exception ex) { }
                break;

        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The style is reapplied on the next global layout rather than now, so getNumColumns can
        // read the grid's measured width for the new configuration.
        ViewTreeObserver observer = getView().getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                setRowStile(Sistema.lastRowDisplaySelected);
                try {
                    // The listener removes itself so it runs once per configuration change. Where
                    // removeOnGlobalLayoutListener does not exist, the NoSuchMethodError leads to
                    // the older removeGlobalOnLayoutListener.
                    getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } catch (NoSuchMethodError e) {
                    getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }

        });

    }

    /**
     * Returns how many columns of anchoColumna dp fit across the grid. Before the grid is measured
     * its width is 0, so the screen width is used instead. Integer division truncates: at density
     * 3, 150 dp is 450 px and a 1080 px width gives 2. A width below one column gives 0.
     */
    private int getNumColumns(int anchoColumna) {
        int width = gridMangas.getMeasuredWidth();
        if (width == 0)
            width = Sistema.getScreenSize().x;

        int dpWidthInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, anchoColumna, getResources().getDisplayMetrics());

        return width / dpWidthInPx;
    }

    @Override
    public void onAttach(Activity activity) {
        // Registration here is paired with the removal in onDetach, so the host only forwards back
        // presses while this fragment is attached.
        super.onAttach(activity);
        ((MActivity) activity).addOnMBackPressed(this);
    }

    @Override
    public void onDetach() {
        ((MActivity) getActivity()).removeOnMBackPressed(this);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // The adapter is dropped and the grid detached from its parent. Failures, such as a grid
        // that was never created, are ignored.
        try {
            gridMangas.setAdapter(null);
            ((ViewGroup)gridMangas.getParent()).removeView(gridMangas);
        } catch (Exception ex) {
        }

        // Removes the "fuentes" entry that onCreateView placed in the host's data context.
        try {
            ((iuMenuPrincipal)getActivity()).getDefaultDataContext().remove("fuentes");
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    /**
     * Order matters because onSaveInstanceState stores the ordinal. Reordering or inserting
     * constants changes which kind a saved state restores, and ordinal 0 (FAVORITO) is also what a
     * missing key yields.
     */
    public enum Tipo {
        FAVORITO,
        REMOTO,
        LOCAL;
    }

    private static class inutil extends Thread {
        iuMenuPrincipal c;

        public inutil(iuMenuPrincipal c) {
            this.c = c;
        }

        @Override
        public void run() {
            c.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }
}
