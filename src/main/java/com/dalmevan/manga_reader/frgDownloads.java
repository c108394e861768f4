/*
 * Shows the download queue. When the fragment is attached, cargarDownloadsList reads the DOWNLOADS
 * rows in state COLA, DESCARGANDO or ERROR in orden order, fills descargas, and publishes that
 * list under "descargas" in the activity's default data context, where the delete handler reads it
 * back. Checking rows in the list slides in a selection bar whose buttons select or unselect all,
 * clear the checks, or stop the checked downloads. The "delete all" button sends INICIAR false to
 * DownloadService and empties the table. onDestroy removes the shared key.
 */
package com.dalmevan.manga_reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.jalnenor.MActivity;
import com.jalnenor.MListView;
import com.core.database.c_Cursor;
import com.dalmevan.manga_reader.masters.database.c_ConexionesBD;
import com.dalmevan.manga_reader.masters.downloads.DownloadObject;
import com.dalmevan.manga_reader.masters.downloads.DownloadService;

import java.util.ArrayList;
import java.util.Collections;

/**
 * En esta ventana es donde se muestra la cola de descargas.
 *
 */
public class frgDownloads extends Fragment {
    MListView listDescargas;
    LinearLayout ly_frg_download_opcionesSeleccion;
    /**
     * One list instance is cleared and refilled rather than replaced, so the object published
     * under "descargas" stays the same one this fragment holds.
     */
    final ArrayList<DownloadService.CapitulosDescargados> descargas = new ArrayList<>();

    static frgDownloads newInstance() {
        return new frgDownloads();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frg_downloads, container, false);
        listDescargas = (MListView) root.findViewById(R.id.list_queue_download);

        ly_frg_download_opcionesSeleccion = (LinearLayout) root.findViewById(R.id.ly_frg_download_opcionesSeleccion);

        listDescargas.setOnCheckedVisibilityChangeListener(new MListView.OnCheckedVisibilityChangeListener() {
            // Showing records whether the bar is meant to be visible. Repeated VISIBLE events
            // therefore do not replay the slide-down, and the slide-up runs only if the bar was
            // showing.
            private boolean Showing = false;

            @Override
            public void OnCheckedVisibilityChange(int visivility) {
                if (visivility == View.VISIBLE) {
                    if (!Showing) {
                        Showing = true;
                        Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
                        a.setDuration(200);
                        a.setInterpolator(new DecelerateInterpolator());
                        a.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // The bar becomes visible when the animation starts so that the
                                // slide-down can be seen.
                                ly_frg_download_opcionesSeleccion.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        ly_frg_download_opcionesSeleccion.startAnimation(a);
                    }
                } else {
                    // If the bar was never shown, it is simply set GONE without animating.
                    if (!Showing) ly_frg_download_opcionesSeleccion.setVisibility(View.GONE);
                    if (Showing) {
                        Showing = false;

                        Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
                        a.setDuration(200);
                        a.setInterpolator(new DecelerateInterpolator());
                        a.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The bar is set GONE only when the slide-up ends, so it stays
                                // visible while it animates out.
                                ly_frg_download_opcionesSeleccion.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        ly_frg_download_opcionesSeleccion.startAnimation(a);
                    }
                }
            }
        });


        // region Menu BOTTON

        root.findViewById(R.id.frg_download_borrar_todo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DownloadService is sent INICIAR false before the rows are deleted. The emptied
                // list is then published again so the data context sees no downloads.
                Intent intent = new Intent(Application.getContext(), DownloadService.class);
                intent.putExtra("INICIAR", false);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Application.getContext().startService(intent);

                c_ConexionesBD.getInstance().ExecuteNonQuery("delete from DOWNLOADS");
                descargas.clear();
                ((MActivity)getActivity()).getDefaultDataContext().set("descargas", descargas);
            }
        });
        //endregion

        // region Seleccion multiple downloads

        root.findViewById(R.id.frg_download_multiple_all).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Acts as a toggle: if any row is checked, everything is unchecked; if none is,
                // every row is checked.
                if (listDescargas.getCheckedRows().size() > 0)
                    listDescargas.unselectAll();
                else
                    listDescargas.selectAll();
            }
        });

        root.findViewById(R.id.frg_download_multiple_cancelar).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listDescargas.clearCheckedList();
            }
        });


        root.findViewById(R.id.frg_downloads_multiple_borrar).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                @SuppressWarnings("unchecked")
                ArrayList<DownloadService.CapitulosDescargados> descargas = (ArrayList<DownloadService.CapitulosDescargados>)((MActivity)getActivity()).getDefaultDataContext().get("descargas");
                ArrayList<Integer> indices = listDescargas.getCheckedRows();
                // Sorting and then reversing puts the checked indices from highest to lowest. This
                // keeps the lower indices valid should an entry leave the list during the loop.
                Collections.sort(indices);
                Collections.reverse(indices);

                for (int indice : indices) {
                    // For each checked row, a chapter object is built from the entry and its
                    // download is stopped. The loop itself removes no row from the list or the
                    // table.
                    descargas.get(indice)
                            .createChapter()
                            .StopDownload();
                }
                listDescargas.clearCheckedList();
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // After a 350 ms delay, the navigation drawer is closed if the activity has one. Any
        // exception is ignored, for example when the fragment has already been detached and
        // getActivity is null.
        listDescargas.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    DrawerLayout drawer = (DrawerLayout) ((MActivity) getActivity()).findViewById(R.id.drawer_layout);
                    if (drawer != null)
                        drawer.closeDrawer(getActivity().findViewById(R.id.navigation_drawer));
                } catch (Exception ignored) {
                }
            }
        }, 350);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This runs before onCreateView, so the list is already loaded and published when the
        // views are built; getActivity is non-null once super.onAttach returns.
        cargarDownloadsList();
    }

    /**
     * Carga las descargas en cola, en curso o con error
     */
    public void cargarDownloadsList() {

        descargas.clear();

        // Finished downloads are excluded by the state filter. The reads below use column
        // positions, so the select list order matters: 8 is _ID, 9 is image, 10 is chapterid, 11
        // is orden and 12 is sourcename.
        c_Cursor cursor = c_ConexionesBD.getInstance().ExecuteCursor("select title, chapter,sourceid, state, mangaid, strftime('%d', t) as dia, strftime('%m', t) as mes, strftime('%Y', t) as y, _ID, image, chapterid, orden, sourcename from downloads where state == " +
                DownloadObject.STATE.COLA.getValue()
                + " or state == " + DownloadObject.STATE.DESCARGANDO.getValue() + " or state == " + DownloadObject.STATE.ERROR.getValue() + " order by orden asc");
        // If the query returns no rows, the list stays empty and is still published below.
        if (c_Cursor.moveToFirst(cursor)) {
            do {
                DownloadService.CapitulosDescargados decarga = new DownloadService.CapitulosDescargados();
                decarga.titulo = cursor.getString(0);
                decarga.capitulo = cursor.getFloat(1);
                decarga.source = cursor.getInt(2);
                decarga.state = cursor.getShort(3);
                decarga.mangaid = cursor.getInt(4);
                decarga.chapterid = cursor.getInt(10);
                decarga.sourceText = cursor.getString(12);
                decarga.imagen = cursor.getString(9);
                decarga._ID = cursor.getInt(8);
                decarga.orden = cursor.getInt(11);
                descargas.add(decarga);
            } while (cursor.moveToNext());
            cursor.close();
        }

        ((MActivity)getActivity()).getDefaultDataContext().set("descargas", descargas);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared key is removed so the data context does not keep this fragment's list.
        // Failures are ignored, for example when the activity is no longer available.
        try {
            ((MActivity) getActivity()).getDefaultDataContext().remove("descargas");
        } catch (Exception ignored) {
        }
    }

    public void setCapituloDescargado(DownloadService.CapitulosDescargados capitulo) {
    }

    public void setCapituloActualizado(DownloadService.CapitulosDescargados capitulo) {
    }

    public void setCapituloErrado(DownloadService.CapitulosDescargados capitulo) {
    }

}
