/*
 * Builds the settings screen. Each control starts from a static field of Sistema, and each change
 * writes that field back and saves it to the "MangaOtaku" preferences, so the running app and
 * later launches see the same value. The parental-control and automatic-download boxes detach
 * their own listener, confirm the change in a dialog, and reattach the listener from every button
 * and from cancel, so that undoing the tick in code does not reopen the dialog. The folder picker
 * leaves through startActivityForResult with request code 42 and comes back in onActivityResult,
 * which stores the chosen location. Changing the maximum number of parallel downloads stops
 * DownloadService and starts it again with the new pool size.
 */
package com.dalmevan.manga_reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.provider.DocumentFile;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Spinner;

import com.jalnenor.BaseDialogFragment;
import com.jalnenor.MButton;
import com.jalnenor.MCheckView;
import com.jalnenor.ThreeStateButton;
import com.dalmevan.manga_reader.masters.Sistema;
import com.dalmevan.manga_reader.masters.downloads.DownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Configuracion
 */
public class frgConfiguracion extends BaseDialogFragment {
    final ExecutorService executor = Executors.newFixedThreadPool(1);

    public static frgConfiguracion newInstance() {
        return new frgConfiguracion();
    }
    private Thread thrCargaNoticias;


    /**
     * Opens the private "MangaOtaku" preferences file through the application-wide context rather
     * than the fragment's activity. Every setting on this screen is read from or written to this
     * one file.
     */
    public static SharedPreferences getPreferences() {
        return Application.getContext().getSharedPreferences("MangaOtaku", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frg_configuracion, container, false);


        // region BinaryOption ParentalControl
        // Muestra el estado actual del control parental
        final MCheckView chkParentalControl = (MCheckView) root.findViewById(R.id.chk_frg_configuracion_controlpaterno);
        // The saved state is applied before the listener is attached, so showing the current value
        // does not open a confirmation dialog.
        chkParentalControl.setChecked(Sistema.parentalControl);
        chkParentalControl.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The listener is detached first so that setChecked calls made below and in the
                // dialog handlers do not re-enter this method. Every branch reattaches it once the
                // outcome is settled.
                chkParentalControl.setOnCheckedChangeListener(null);
                // When Sistema.stupidVariable is set, the box cannot be cleared: it is forced back
                // to checked at once and no dialog is shown.
                if (Sistema.stupidVariable) {
                    chkParentalControl.setChecked(true);
                    chkParentalControl.setOnCheckedChangeListener(this);
                } else {
                    // isChecked is already the new state here, so true means the user is turning
                    // parental control on.
                    if (chkParentalControl.isChecked()) {
                        final AlertDialog.Builder alerta = new AlertDialog.Builder(getActivity());
                        alerta.setMessage(Html.fromHtml(getString(R.string.alert_safety_content_enabled)));
                        alerta.setCancelable(true);

                        // Captured so the anonymous dialog handlers can reattach this same
                        // listener.
                        final OnCheckedChangeListener listener = this;
                        alerta.setPositiveButton(Html.fromHtml(getString(R.string.yes)),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        Sistema.parentalControl = true;
                                        // commit writes synchronously, so the stored value is on
                                        // disk before the listener is reattached.
                                        getPreferences().edit().putBoolean("chkParentalControl", Sistema.parentalControl).commit();
                                        chkParentalControl.setOnCheckedChangeListener(listener);
                                    }
                                });


                        alerta.setNegativeButton(Html.fromHtml(getString(R.string.no)), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                // Declining an enable undoes the tick. The listener is still
                                // detached, so this setChecked does not start another round, and
                                // Sistema.parentalControl keeps its old value.
                                chkParentalControl.setChecked(false);
                                chkParentalControl.setOnCheckedChangeListener(listener);
                            }
                        });
                        // Back or a tap outside counts as "no".
                        alerta.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                chkParentalControl.setChecked(false);
                                chkParentalControl.setOnCheckedChangeListener(listener);
                            }
                        });

                        AlertDialog alert = alerta.create();
                        alert.show();
                    } else {
                        final AlertDialog.Builder alerta = new AlertDialog.Builder(getActivity());
                        alerta.setMessage(Html.fromHtml(getString(R.string.alert_safety_content_disabled)));
                        alerta.setCancelable(true);
                        final OnCheckedChangeListener listener = this;
                        alerta.setPositiveButton(Html.fromHtml(getString(R.string.yes)),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // On this branch the box is unchecked, so this stores
                                        // false.
                                        Sistema.parentalControl = chkParentalControl.isChecked();
                                        getPreferences().edit().putBoolean("chkParentalControl", Sistema.parentalControl).commit();
                                        chkParentalControl.setOnCheckedChangeListener(listener);
                                        // Once content is no longer restricted, all
                                        // ThreeStateButton states saved under "filtros" are
                                        // cleared.
                                        ThreeStateButton.clearAllPreference("filtros", getActivity());
                                    }
                                });


                        alerta.setNegativeButton(Html.fromHtml(getString(R.string.no)), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                // Declining a disable puts the tick back and leaves parental
                                // control and its stored value on.
                                chkParentalControl.setChecked(true);
                                chkParentalControl.setOnCheckedChangeListener(listener);
                            }
                        });
                        // Back or a tap outside counts as "no".
                        alerta.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                chkParentalControl.setChecked(true);
                                chkParentalControl.setOnCheckedChangeListener(listener);
                            }
                        });

                        AlertDialog alert = alerta.create();
                        alert.show();
                    }
                }
            }
        });

        // endregion

        // region SDCard Directory

        View btnDirSD = root.findViewById(R.id.btn_frg_configuracion_dir);
        btnDirSD.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View view) {
                                          // Opens the system folder picker. The request code 42
                                          // must match the check in onActivityResult.
                                          Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                          startActivityForResult(intent, 42);
                                      }
                                  }
        );
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)
            ((ViewGroup) btnDirSD.getParent()).setVisibility(View.GONE);

        ((ViewGroup) btnDirSD.getParent()).setVisibility(View.GONE);
        // endregion

        // region Automatic downloading
        final CheckBox chkDescargaAtomatica = (CheckBox) root.findViewById(R.id.chk_frg_configuracion_autodescarga);
        chkDescargaAtomatica.setChecked(Sistema.auto_descarga_favorito);
        chkDescargaAtomatica.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same detach-and-reattach pattern as the parental-control box, so the
                // setChecked(false) calls in the dialog handlers do not loop back here.
                chkDescargaAtomatica.setOnCheckedChangeListener(null);
                // Only turning the option on asks for confirmation. Turning it off saves false at
                // once in the else branch and reattaches the listener without a dialog.
                if (chkDescargaAtomatica.isChecked()) {
                    final AlertDialog.Builder alerta = new AlertDialog.Builder(getActivity());
                    alerta.setMessage(Html.fromHtml(getString(R.string.alert_autodownload_enabled)));
                    alerta.setCancelable(true);

                    final OnCheckedChangeListener listener = this;
                    alerta.setPositiveButton(Html.fromHtml(getString(R.string.yes)),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    Sistema.auto_descarga_favorito = true;
                                    getPreferences().edit().putBoolean("auto_descarga_favorito", Sistema.auto_descarga_favorito).commit();
                                    chkDescargaAtomatica.setOnCheckedChangeListener(listener);
                                }
                            });


                    alerta.setNegativeButton(Html.fromHtml(getString(R.string.no)), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            // "No" and cancel both store false, so once the dialog closes the
                            // saved value matches the box.
                            Sistema.auto_descarga_favorito = false;
                            chkDescargaAtomatica.setChecked(false);
                            getPreferences().edit().putBoolean("auto_descarga_favorito", Sistema.auto_descarga_favorito).commit();
                            chkDescargaAtomatica.setOnCheckedChangeListener(listener);
                        }
                    });
                    // Back or a tap outside counts as "no".
                    alerta.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            Sistema.auto_descarga_favorito = false;
                            chkDescargaAtomatica.setChecked(false);
                            getPreferences().edit().putBoolean("auto_descarga_favorito", Sistema.auto_descarga_favorito).commit();
                            chkDescargaAtomatica.setOnCheckedChangeListener(listener);
                        }
                    });

                    AlertDialog alert = alerta.create();
                    alert.show();
                } else {
                    Sistema.auto_descarga_favorito = false;
                    getPreferences().edit().putBoolean("auto_descarga_favorito", Sistema.auto_descarga_favorito).commit();
                    chkDescargaAtomatica.setOnCheckedChangeListener(this);
                }

            }
        });
        // The option is hidden entirely when Sistema.stupidVariable is set.
        chkDescargaAtomatica.setVisibility(Sistema.stupidVariable ? View.GONE : View.VISIBLE);
        // endregion

        // region Avoid animation
        final CheckBox chkAvoidAnimation = (CheckBox) root.findViewById(R.id.chk_frg_configuracion_avoidanimation);
        // The box and the flag start from the same value before the listener is attached. This
        // lets the handler below flip the flag instead of reading isChecked, and each change keeps
        // the two equal.
        chkAvoidAnimation.setChecked(Sistema.avoidGlobalAnimation);
        chkAvoidAnimation.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Sistema.avoidGlobalAnimation = !Sistema.avoidGlobalAnimation;
                getPreferences().edit().putBoolean("avoidGlobalAnimation", Sistema.avoidGlobalAnimation).commit();
            }
        });
        // endregion

        // region Download Format NONE | ZIP | CBR | CBZ
        Spinner cbFormatoDescarga = (Spinner) root.findViewById(R.id.spinner_frg_configuracion_formato_descarga);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.download_format, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cbFormatoDescarga.setAdapter(adapter);
        // The saved index selects the matching entry of the download_format array.
        cbFormatoDescarga.setSelection(Sistema.modo_descarga);
        cbFormatoDescarga.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the position is saved. zipDescarga is derived from it on each selection:
                // for example, picking the third item gives position 2, which stores modo_descarga
                // 2 and sets zipDescarga to "CBR". Any position outside 0 to 3 falls back to
                // "ZIP".
                Sistema.modo_descarga = position;
                getPreferences().edit().putInt("modo_descarga", Sistema.modo_descarga).commit();
                switch (Sistema.modo_descarga) {
                    case 0:
                        Sistema.zipDescarga = "NONE";
                        break;
                    case 1:
                        Sistema.zipDescarga = "ZIP";
                        break;
                    case 2:
                        Sistema.zipDescarga = "CBR";
                        break;
                    case 3:
                        Sistema.zipDescarga = "CBZ";
                        break;
                    default:
                        Sistema.zipDescarga = "ZIP";
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The format picker is hidden when Sistema.stupidVariable is set, like the
        // automatic-download box.
        cbFormatoDescarga.setVisibility(Sistema.stupidVariable ? View.GONE : View.VISIBLE);
        // endregion

        // region Starter page
        Spinner cbpaginaInicio = (Spinner) root.findViewById(R.id.spinner_frg_configuracion_pagina_inicio);
        // Sistema.stupidVariable chooses a different item list. The saved pagina_inicio index is
        // applied to whichever list is shown.
        int array = R.array.starter_page;
        if (Sistema.stupidVariable) {
            array = R.array.starter_page_stupid;
        }
        adapter = ArrayAdapter.createFromResource(getActivity(), array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cbpaginaInicio.setAdapter(adapter);
        cbpaginaInicio.setSelection(Sistema.pagina_inicio);

        cbpaginaInicio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Sistema.pagina_inicio = position;
                // The preference key is "pagina_inicioo", spelled as written. Any code that reads
                // this setting back must use the same key.
                getPreferences().edit().putInt("pagina_inicioo", Sistema.pagina_inicio).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // endregion

        // region Free Space
        final String cacheTitulo = getString(R.string.free_space);
        final MButton btnClearCache = (MButton) root.findViewById(R.id.btn_frg_configuracion_freespace);
        btnClearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After Sistema clears the image cache, its callback recomputes the size of
                // CACHE_PATH, so the label shows the space left in use.
                Sistema.invalidarCacheImagen(getActivity(), new Sistema.CacheListener() {
                    @Override
                    public void onCacheCleared() {
                        btnClearCache.setText(String.format(Locale.getDefault(), cacheTitulo + " (%s)", Sistema.getStringSizeLengthFile(Sistema.getFileSize(new File(Sistema.CACHE_PATH)))));
                    }
                });
            }
        });
        // The label reads as the free_space title followed by the current cache size in brackets,
        // as formatted by Sistema.getStringSizeLengthFile.
        btnClearCache.setText(String.format(Locale.getDefault(), cacheTitulo + " (%s)", Sistema.getStringSizeLengthFile(Sistema.getFileSize(new File(Sistema.CACHE_PATH)))));
        // endregion

        // region Maximum download
        Spinner cbMaxDownl = (Spinner) root.findViewById(R.id.spinner_frg_configuracion_maxDownload);
        // The choices are the counts 1 to 3, so a spinner index is always the count minus one.
        ArrayList<CharSequence> maximas = new ArrayList<>();
        maximas.add("1");
        maximas.add("2");
        maximas.add("3");
        ArrayAdapter<CharSequence> adapter1 = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, maximas);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cbMaxDownl.setAdapter(adapter1);

        // "max_simultaneas" stores the count, not the index. With nothing saved, the default of 3
        // gives index 2; a stored 1 gives index 0.
        int lastSeleccion = getPreferences().getInt("max_simultaneas", 3) - 1;
        cbMaxDownl.setSelection(lastSeleccion);

        // Assigning the initial selection also raises onItemSelected. The iniciando flag skips
        // that first call, so opening the screen does not restart the download service.
        cbMaxDownl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Ignora la primera seleccion, que llega al asignar el valor inicial
            boolean iniciando = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (iniciando) {
                    iniciando = false;
                } else {
                    getPreferences().edit().putInt("max_simultaneas", position + 1).commit();
                    // The running service is stopped, the static pool size is set to the new
                    // count, and the service is started again with INICIAR set to true. For
                    // example, picking "2" (position 1) stores 2 and sets poolSize to 2.
                    getActivity().stopService(new Intent(getActivity(), DownloadService.class));
                    DownloadService.poolSize = position + 1;
                    Intent intent = new Intent(Application.getContext(), DownloadService.class);
                    intent.putExtra("INICIAR", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Application.getContext().startService(intent);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // endregion

        return root;
    }

    @Override
    protected void postCreate(Bundle savedInstanceState, ViewGroup root) {

    }


    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 42 is handled. If the picker is cancelled, the
        // stored path is left unchanged.
        if (requestCode == 42 && resultCode == Activity.RESULT_OK) {
            Uri treeUri = data.getData();
            // A persistable grant keeps read and write access to the chosen tree after the app
            // restarts.
            getActivity().getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            DocumentFile root = DocumentFile.fromTreeUri(getContext(), treeUri);
            // Downloads go in a "Manga Otaku" subfolder of the chosen tree. If it is missing, it
            // is created and then looked up again to get its DocumentFile.
            DocumentFile fileDownloads = root.findFile("Manga Otaku");
            if (fileDownloads == null) {
                root.createDirectory("Manga Otaku");
                fileDownloads = root.findFile("Manga Otaku");
            }
            SharedPreferences settings = getPreferences();
            SharedPreferences.Editor editor = settings.edit();
            // The URI of the subfolder, not of the picked tree, becomes Sistema.rutaMangas. It is
            // saved with apply, which writes in the background, unlike the commit calls elsewhere
            // on this screen.
            Sistema.rutaMangas = fileDownloads.getUri().toString();
            editor.putString("ruta", Sistema.rutaMangas);
            editor.apply();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
