/*
 * Shows the detail screen for one manga and lets the user pick a source, browse, read, download or
 * delete its chapters. The manga comes from the shared Application instance, or is fetched by id
 * from a SHORTCUT extra or from a VIEW URI containing "manga=". inicializar then starts background
 * threads for the synopsis, the source list and similar titles, and wires every view. State moves
 * through the default data context under the keys "user", "manga" and "source"; update(key, field)
 * refreshes whatever is bound to that key. Picking a source calls getCapitulos, whose results come
 * back through onCapitulosStarted and onCapitulosRecived; finish() interrupts the static threads
 * and clears the loaded chapter lists.
 */
package com.dalmevan.manga_reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.DialogList;
import com.jalnenor.MActivity;
import com.jalnenor.MButton;
import com.jalnenor.MCircleButton;
import com.jalnenor.MCircularImageView;
import com.jalnenor.MImageButton;
import com.jalnenor.MImageView;
import com.jalnenor.MLinearLayout;
import com.jalnenor.MListView;
import com.jalnenor.MTextView;
import com.jalnenor.PullToZoomScrollView;
import com.jalnenor.Tools;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawableTransformation;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dalmevan.manga_reader.masters.CoreCapitulo;
import com.dalmevan.manga_reader.masters.CoreManga;
import com.dalmevan.manga_reader.masters.CoreSources;
import com.dalmevan.manga_reader.masters.MThread;
import com.dalmevan.manga_reader.masters.Sistema;
import com.dalmevan.manga_reader.masters.coreFavoritos;
import com.dalmevan.manga_reader.masters.coreMarcador;
import com.dalmevan.manga_reader.masters.database.c_ConexionesBD;
import com.dalmevan.manga_reader.masters.downloads.DownloadService;
import com.dalmevan.manga_reader.tests.RevealLayout;
import com.dalmevan.manga_reader.tests.frgError;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * Implements CoreManga.CapitulosNotification so chapter loading for the chosen source reports back
 * to this screen, and CustomActionBar.OnOptionClickedListener through an empty onClick(int).
 */
public class iuMenuManga extends MActivity implements CustomActionBar.OnOptionClickedListener, CoreManga.CapitulosNotification{

    /**
     * The worker threads are static, so they are shared by every instance of this screen. A new
     * instance overwrites the reference, and finish() interrupts only the thread referenced at
     * that moment.
     */
    private static MThread threadSimilares;
    /**
     * Holds the thread returned by the most recent getCapitulos call. The source click handler
     * interrupts it before starting the next one, so only the latest source keeps loading.
     */
    private static Thread thrCapitulos;
    NotificationMessage notificator;
    private View.OnClickListener OnComentarioClick;
    Animation animationSlideDown;
    Animation animationSlideUp;
    SourcesAdapter sourcesAdapter;
    View ylFuentes;

    MImageView background_tablet;
    View rootCapitulos;
    MTextView lblUltimoOnline;
    MTextView lblUltimoLeido;
    MButton btnMostrarFuentes;
    MListView listCapitulos;
    ListView listSources;
    private static MThread threadSinopsis;
    private static MThread threadFuentes;
    /**
     * Placeholder title; inicializar replaces it with the current manga's titulo before calling
     * setTitle.
     */
    String mTitle = "Manga Otaku";
    /**
     * Language used to fetch the synopsis. It starts at the system value, and inicializar
     * overrides it from the "idioma" intent extra.
     */
    int idioma = Sistema.idioma;
    FrameLayout lycomentariosTablet;
    private MLinearLayout ly_capitulos_opcionMultiple;
    RevealLayout ly_capitulos_test;
    RecyclerView listSimilares;
    View loading;
    View loadingManga;
    MCircleButton btnRevealCapitulos;
    
    /**
     * Receives download progress broadcasts on "MANGAON_REFRESH_DATA_INTENT" and copies the
     * progress into the matching chapter of the "source" currently bound in the data context.
     */
    private BroadcastReceiver mDownloadRefreshBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is a serializable CapitulosDescargados carrying progreso and total for one
            // chapter.
            final DownloadService.CapitulosDescargados descargado = (DownloadService.CapitulosDescargados) intent.getSerializableExtra("capitulo");
            new Thread() {
				// Copies the final local into a field of the anonymous thread so run() can read it
				// after onReceive returns.
				DownloadService.CapitulosDescargados descarga = descargado;
                @Override
                public void run() {
                    super.run();
                    // Matching relies on indexOf, so it depends on how these types implement
                    // equals. If no chapter matches, indexOf gives -1, get(-1) throws, and the
                    // catch drops the update silently.
                    try{
                    	CoreSources source = (CoreSources) getDefaultDataContext().get("source");
                    	ArrayList<CoreCapitulo> capitulos = source.capitulos;
                    	CoreCapitulo capitulo = capitulos.get(capitulos.indexOf(descarga));
                    	capitulo.progress = descarga.progreso;
                    	capitulo.total = descarga.total;
                    	// Integer percentage. For example, progreso 3 with total 12 gives 300 / 12
                    	// = 25. A total of 0 throws ArithmeticException, which the empty catch
                    	// swallows, leaving the chapter unchanged.
                    	capitulo.porcentual = (descarga.progreso*100) / descarga.total;
                    	// Notifies the views bound to "source" that its "capitulos" field changed,
                    	// so rows redraw with the new percentage.
                    	getDefaultDataContext().update("source", "capitulos");
                    }catch(Exception ex){

                    }
                }
            }.start();
        }
    };
	
    /**
     * Receives "DOWNLOAD_ENDED" broadcasts. When the current manga is local, it reloads chapters
     * from its first source so the newly finished download appears; for online mangas nothing
     * happens.
     */
    private BroadcastReceiver mDownloadEndedBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final DownloadService.CapitulosDescargados descargado = (DownloadService.CapitulosDescargados) intent.getSerializableExtra("capitulo");
            new Thread() {
				DownloadService.CapitulosDescargados descarga = descargado;
                @Override
                public void run() {
                    super.run();
                    try{
	                	if(Application.getInstance().getMangaActual().local)
	                		Application.getInstance().getMangaActual().getCapitulos(Application.getInstance().getMangaActual().getFuentes().get(0), true);
                    }catch(Exception ex){

                    }
                }
            }.start();
        }
    };
    /**
     * Set in onDestroy and checked by the similar-titles thread, so an adapter is never attached
     * to a list of a destroyed screen.
     */
    boolean destroyed = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
	    	// The result stays RESULT_CANCELED unless the favourite label is clicked, which
	    	// switches it to RESULT_OK.
	    	setResult(RESULT_CANCELED);
        } catch (Exception e) {}
		// Publishes the logged-in user, which can be null, for layout bindings that read "user".
		getDefaultDataContext().set("user", Application.getInstance().getCurrentUser());
		// There are three entry paths: a launcher shortcut carrying an int manga id, a VIEW intent
		// whose URI contains "manga=", or the manga the caller already stored in Application. A
		// SHORTCUT value of -1 loads nothing.
		if(getIntent()!=null && getIntent().getExtras()!=null && getIntent().getExtras().containsKey("SHORTCUT")){
			final int codigoManga = getIntent().getExtras().getInt("SHORTCUT");
			if(codigoManga!=-1){
				new Thread(){
					@Override
					public void run() {
						// The network fetch runs on this background thread. The result is applied
						// on the UI thread, and a null result closes the screen.
						final CoreManga manga = CoreManga.getMangaOnline(codigoManga,this);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try{
									if(manga!=null){
										Application.getInstance().setMangaActual(manga);
										// Passing true inflates the layout here, because on the
										// shortcut and URI paths setContentView has not been
										// called yet.
										inicializar(Application.getInstance().getMangaActual(), true);
									}else
										finish();
								}catch(Exception ex){

								}
							}
						});
					}
				}.start();
			}
		}else if(getIntent()!=null && Intent.ACTION_VIEW.equalsIgnoreCase(getIntent().getAction())){
			try{
                String url = getIntent().getData().toString();
                // The id is whatever follows "manga=". For "x?manga=42", indexOf returns 2, so
                // index is 8 and substring gives "42". If "manga=" is absent, indexOf is -1 and
                // index becomes 5, which fails the test below, so the URI is ignored.
                int index = getIntent().getData().toString().indexOf("manga=")+"manga=".length();
				// Also rejects a URI that starts with "manga=" itself, because index is then
				// exactly 6, which is not greater than the key's length.
				if(index>"manga=".length()){
					// A parse result of -1 is treated as no manga and nothing is loaded.
					final int codigoManga = Sistema.parseInt(url.substring(index));
					if(codigoManga!=-1){
						new Thread(){
							@Override
							public void run() {
								final CoreManga manga = CoreManga.getMangaOnline(codigoManga,this);
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										try{
											if(manga!=null){
												Application.getInstance().setMangaActual(manga);
												inicializar(Application.getInstance().getMangaActual(), true);
											}else
												finish();
										}catch(Exception ex){

										}
									}
								});
							}
						}.start();
					}
				}
			}catch(Exception es){}
		}else{
			// Default path: the caller has already set the current manga. If there is none,
			// inicializar returns false and the screen closes without running the help prompt
			// below.
			if(!inicializar(Application.getInstance().getMangaActual(), true)){
				finish();
				return;
			}
		}
		// Shows the help dialog only on the first visit. The preference is switched to false right
		// after it is shown, and commit() writes it synchronously.
		boolean mostrarGuiaManga = frgConfiguracion.getPreferences().getBoolean("mostrarGuiaManga", true);
		if(mostrarGuiaManga){
			DialogTimer.newInstance(getString(R.string.help),getString(R.string.how_manga), 40).show(getSupportFragmentManager().beginTransaction(), "how_manga",false);
			frgConfiguracion.getPreferences().edit().putBoolean("mostrarGuiaManga", false).commit();
		}
	}

	/**
	 * Loads data and binds every view for the current manga. It returns false, after calling
	 * finish, when there is no current manga or when setting up the background threads throws.
	 * setContent is false only from onNewIntent, which reuses the layout already inflated. Every
	 * caller in this class passes the Application's current manga as manga.
	 */
	private boolean inicializar(final CoreManga manga,boolean setContent) {
		if(Application.getInstance().getMangaActual()==null)
		{
			finish();
			return false;
		}
        // An "idioma" extra of -1 means the same as no extra: keep the system language.
        if (getIntent() != null && getIntent().hasExtra("idioma")) {
            idioma = getIntent().getIntExtra("idioma", Sistema.idioma);
            if (idioma == -1)
                idioma = Sistema.idioma;
        }

        // Binding "manga" lets layout views show its fields. Later update("manga", field) calls
        // refresh those bindings.
        getDefaultDataContext().set("manga", Application.getInstance().getMangaActual());
		if (Sistema.isDebug)
			Log.e("DEBUG", "Directorio :" + Application.getInstance().getMangaActual().getMangaDirectorio());

		try {
			// The synopsis is fetched only when it is null or empty, so a manga that already has
			// one skips the network call.
			if (Application.getInstance().getMangaActual().Sinopsis == null || Application.getInstance().getMangaActual().Sinopsis.length() <= 0) {
				threadSinopsis = new MThread() {
					@Override
					public void run() {
						super.run();
						try {
							// Passing this thread lets getSinopsis see the interruption that
							// finish() sends.
							Application.getInstance().getMangaActual().getSinopsis(idioma, this);
							// Interruption is checked both before posting and inside the posted
							// runnable, so a screen that finished meanwhile never refreshes
							// "Sinopsis".
							if (!this.isInterrupted())
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										try {
											if (!isInterrupted()) {
												getDefaultDataContext().update("manga", "Sinopsis");
											}
										} catch (Exception ex){}
									}
								});
						} catch (Exception ex) {}
					}
				};
				threadSinopsis.start();
			}
			// In this mode, and only for a manga whose IDManga is not -1, the cached cabecera1 is
			// cleared before anything is loaded.
			if (Sistema.stupidVariable && manga.IDManga != -1) {

				Application.getInstance().getMangaActual().cabecera1 = null;
			}
			// Loads the source list on a worker thread. It first installs a single placeholder
			// source named "Loading" and refreshes "fuentes", so the bound views show that entry
			// while getSourcesTask runs synchronously on this thread.
			threadFuentes = new MThread() {
				@Override
				public void run() {
					super.run();
					
                    ArrayList<CoreSources> empty = new ArrayList<CoreSources>();
                    CoreSources loadingSource = new CoreSources();
                    loadingSource.Name = "Loading";
                    empty.add(loadingSource);
                    Application.getInstance().getMangaActual().setFuentes(empty);
                    getDefaultDataContext().update("manga", "fuentes");
                    
					try {
						final ArrayList<CoreSources> sources = Application.getInstance().getMangaActual().getSourcesTask.call();
						Application.getInstance().getMangaActual().setFuentes(sources);
						// The adapter is built here on the worker thread. Until this point
						// sourcesAdapter is null, which is why the notification option checks for
						// null before opening its dialog.
						sourcesAdapter = new SourcesAdapter(iuMenuManga.this);
						sourcesAdapter.setItemsList(sources);
						// Only a thread that is still uninterrupted publishes the real sources and
						// selects one.
						if (!isInterrupted()) {
                            getDefaultDataContext().update("manga", "fuentes");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										if (!isInterrupted()) {
											// Selects a source automatically by simulating a
											// click, so the listener set further down also runs
											// here and starts loading chapters.
											listSources.setAdapter(sourcesAdapter);
											boolean unaAnterior = false;
											// getUltimoCapituloLeido returns the last read chapter
											// at index 0 and its source id at index 1. An empty
											// source id skips the search.
											String[] ultimo = Application.getInstance().getMangaActual().getUltimoCapituloLeido();
											String sc = ultimo[0];
                                            String fuenteID = ultimo[1];
                                            ArrayList<CoreSources> sources = Application.getInstance().getMangaActual().getFuentes();
                                            if (!"".equals(fuenteID)) {
                                                for (int i = 0; i < sources.size(); i++) {
                                                    // Compares each source's numeric ID with the parsed
                                                    // stored id. The first match is clicked, so the
                                                    // reader returns to the source used last time.
                                                    if (sources.get(i).ID == Sistema.parseInt(fuenteID)) {
                                                        unaAnterior = true;
                                                        listSources.performItemClick(listSources, i, listSources.getId());
                                                        break;
                                                    }
                                                }
                                            }
                                            // Falls back to the first source when no stored id
                                            // matches, such as on a first visit or when that
                                            // source is gone.
                                            if(!unaAnterior)
                                                listSources.performItemClick(listSources, 0, listSources.getId());
										}
									} catch (Exception ex) {}
								}
							});
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			threadFuentes.start();
		} catch (Exception e) {
			Sistema.c_ControlErrores.addToLog(e.toString());
			finish();
			return false;
		}
		// Inflates the layout only on the first call. Every findViewById below depends on it
		// having been inflated.
		if(setContent)
			setContentView(R.layout.iumenumanga2);
		lycomentariosTablet = (FrameLayout) findViewById(R.id.ly_iumenumanga_comentarios);
		listSimilares = (RecyclerView) findViewById(R.id.listSimilares);
		// Lays the similar titles out as a horizontal strip.
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		listSimilares.setLayoutManager(layoutManager);

		listSources = (ListView) findViewById(R.id.listSources);
		loadingManga = findViewById(R.id.loading_panel_manga);
        // The loading overlay covers the screen while views are wired. It is hidden at the end of
        // this method, and onNewIntent hides it before re-running.
        loadingManga.setVisibility(View.VISIBLE);
		background_tablet = (MImageView) findViewById(R.id.background_tablet);
		rootCapitulos = findViewById(R.id.rootCapitulos);
		lblUltimoOnline = (MTextView) findViewById(R.id.lblUltimoOnline);
		lblUltimoLeido = (MTextView) findViewById(R.id.lblUltimoLeido);
		try {
			float leido = Application.getInstance().getMangaActual().ultimoCapituloLeido;
			float online = Application.getInstance().getMangaActual().ultimoCapitulo;
			// Exact float comparison of last read against last online chapter. For example, 12.5
			// and 12.5 give black (caught up), while 12 and 13 give red. Both labels are bold
			// either way.
			if (leido == online) {
				lblUltimoLeido.setTypeface(null, Typeface.BOLD);
				lblUltimoOnline.setTypeface(null, Typeface.BOLD);
				lblUltimoLeido.setTextColor(Color.BLACK);
			} else {
				lblUltimoLeido.setTypeface(null, Typeface.BOLD);
				lblUltimoOnline.setTypeface(null, Typeface.BOLD);
				lblUltimoLeido.setTextColor(Color.RED);
			}
		} catch (Exception ex) {}
        try {
            // Clears stored notification rows for this manga, since the user is now looking at it.
            // Any database error is ignored.
            c_ConexionesBD.getInstance().ExecuteNonQuery("delete from notificacion where mangaid=" + Application.getInstance().getMangaActual().ID);
        } catch (Exception ex) {}
		View btnSetWallpaper = findViewById(R.id.btnSetWallpaper);
		// The wallpaper button exists only in layouts that contain it, hence the null check.
		if(btnSetWallpaper!=null){
			btnSetWallpaper.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder alerta = new AlertDialog.Builder(iuMenuManga.this);
	        		alerta.setMessage(Html.fromHtml(iuMenuManga.this.getString(R.string.ask_set_background)));
	        		 alerta.setCancelable(true);
	        		 alerta.setPositiveButton(Html.fromHtml(iuMenuManga.this.getString(R.string.yes)), new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int id) {
	        				try {
	        					WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getApplicationContext());
	        					// The cast assumes the tablet background holds a plain
	        					// BitmapDrawable. Any other drawable throws, the empty catch skips
	        					// the wallpaper, and the dialog still closes.
	        					Bitmap bitmap = ((BitmapDrawable)background_tablet.getDrawable()).getBitmap();
								myWallpaperManager.setBitmap(bitmap);
								Toast.makeText(iuMenuManga.this, "Wallpaper updated ;)", Toast.LENGTH_SHORT).show();
							} catch (Exception ex) {}
	            			dialog.dismiss();
	        			}
	        		});
	     
	        		alerta.setNegativeButton(Html.fromHtml(iuMenuManga.this.getString(R.string.no)), new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int id) {
	            			dialog.dismiss();
	        			}
	        		});
	     
	        		AlertDialog alert = alerta.create();
	        		alert.show();
				}
			});
		}
		MTextView txtDebug = (MTextView) findViewById(R.id.mangaid);
		// The manga id text is shown only in debug builds.
		if(!Sistema.isDebug)
			txtDebug.setVisibility(View.GONE);
		// Fetches similar titles in the background. A null or empty result leaves the strip
		// without an adapter.
		threadSimilares = new MThread() {
			
			@Override
			public void run() {
				super.run();
				try {
                    PullToZoomScrollView scroll = (PullToZoomScrollView) findViewById(R.id.scroll_view);
                    int scrolY = scroll.getScrollY();
                    // Requests similar mangas for the current manga in the system language,
                    // passing 0 and 10 to CoreManga.similares.
                    final ArrayList<CoreManga> similares = CoreManga.similares(Application.getInstance().getMangaActual(),Sistema.idioma,0,10);
                    if(similares==null || similares.size()==0)
                        return;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								// Skips attaching the adapter if onDestroy ran while the request
								// was in flight.
								if(!destroyed){
									listSimilares.setAdapter(new SimilarAdapter(similares,iuMenuManga.this));
								}
							} catch (Exception e1) {}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		threadSimilares.start();
		loading = findViewById(R.id.loading_panel);
		notificator = (NotificationMessage) findViewById(R.id.notification);
		// Both slide animations are loaded once and reused by the source panel toggle, which
		// replaces their listener on every click.
		animationSlideDown = AnimationUtils.loadAnimation(iuMenuManga.this,R.anim.slide_down);
		animationSlideUp = AnimationUtils.loadAnimation(iuMenuManga.this,R.anim.slide_up);
		ylFuentes = findViewById(R.id.ly_capitulos_fuentes);
		btnMostrarFuentes = (MButton) findViewById(R.id.btn_mostrarfuentes);
		// Toggles the source panel. Showing records whether the slide-down was last played, so a
		// hide animates only after a show.
		btnMostrarFuentes.setOnClickListener(new View.OnClickListener() {
			private boolean Showing = false;

			@Override
			public void onClick(View v) {

				if (ylFuentes.getVisibility() != View.VISIBLE) {
					if (!Showing) {
						Showing = true;
						Animation animation = animationSlideDown;
						animation.setDuration(200);
						animation.setInterpolator(new DecelerateInterpolator());
						animation.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
								// The panel becomes visible when the slide-down starts, so the
								// animation is seen from its first frame.
								ylFuentes.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
							}
						});
						ylFuentes.startAnimation(animation);
					}
				} else {
					// Hiding makes the panel invisible at once, and the slide-up's end sets it
					// invisible again.
					ylFuentes.setVisibility(View.INVISIBLE);
					if (Showing) {
						Showing = false;
						Animation animation = animationSlideUp;
						animation.setDuration(200);
						animation.setInterpolator(new DecelerateInterpolator());
						animation.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {
								ylFuentes.setVisibility(View.INVISIBLE);
							}
						});
						ylFuentes.startAnimation(animation);
					}
				}
			}
		});
		// Handles choosing a source, whether by a user tap or by the simulated clicks above.
		listSources.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Remembers the last chosen source by reference. Choosing the same object again, such
			// as from the automatic click after a manual one, returns early without reloading
			// chapters.
			public CoreSources lastSource=null;
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int i, long id) {
				try{
					if(i<0 || Application.getInstance().getMangaActual().getFuentes().get(i)==lastSource)
						return;
                    // lastSource is recorded before the ID check below, so a source with ID -1
                    // also counts as the last choice.
                    lastSource=Application.getInstance().getMangaActual().getFuentes().get(i);
                }catch(Exception ex){

                }
				try {
					// Interrupting the previous chapter load keeps results from an old source from
					// arriving after the new one.
					if (thrCapitulos != null)
						thrCapitulos.interrupt();

					if (Application.getInstance().getMangaActual().getFuentes() != null && Application.getInstance().getMangaActual().getFuentes().size() > 0) {
						try {
                            // A source whose ID is -1 never loads chapters.
                            if (Application.getInstance().getMangaActual().getFuentes().get(i).ID == -1)
                                return;
                            // getCapitulos runs the load and returns the thread used. Its results
                            // arrive through onCapitulosStarted and onCapitulosRecived.
                            thrCapitulos = Application.getInstance().getMangaActual().getCapitulos(Application.getInstance().getMangaActual().getFuentes().get(i), true);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loading.setVisibility(View.VISIBLE);
                                }
                            });
                        } catch (Exception ex) {

						}
					}
					// Closing the panel after a choice reuses the toggle button's own handler, so
					// its Showing flag stays consistent.
					if (ylFuentes.getVisibility() == View.VISIBLE)
						btnMostrarFuentes.performClick();
					btnMostrarFuentes.setText(Application.getInstance().getMangaActual().getFuentes().get(i).toString());
				} catch (Exception ex) {}
			}
		});
        // Registers this screen for chapter-load callbacks on the current manga.
        Application.getInstance().getMangaActual().addCapitulosNotification(this);
		// A local manga has no alternative sources, so the picker is disabled.
		if (Application.getInstance().getMangaActual().local)
			btnMostrarFuentes.setEnabled(false);
		btnMostrarFuentes.setVisibility(View.VISIBLE);
		findViewById(R.id.btnInvertirCapitulos).setVisibility(View.VISIBLE);
		ly_capitulos_test = (RevealLayout) findViewById(R.id.ly_capitulos_test);
		ly_capitulos_test.setRevealAnimationTime(1000);
		listCapitulos = (MListView) findViewById(R.id.listCapitulos);

		mTitle = Application.getInstance().getMangaActual().titulo;
    	setTitle(mTitle);

    	listCapitulos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> av, View item, int pos, long id) {
                // In this mode, chapters open only for a manga whose IDManga is -1.
                if (!Sistema.stupidVariable || manga.IDManga == -1) {
                    CoreSources sourceActual = (CoreSources) DefaultDataContext.get("source");
                    // The tapped position indexes directly into the bound source's chapter list.
                    // Reversing that list with the invert button therefore keeps taps aligned with
                    // the rows.
                    Application.getInstance().setCapituloActual(sourceActual.capitulos.get(pos));
                    Application.getInstance().getCapituloActual().getImages(true);
                    Intent intent = new Intent(iuMenuManga.this, iuMenuVisor.class);
                    // Request code 1 is what onActivityResult checks to refresh chapter and
                    // last-read state when the viewer returns.
                    startActivityForResult(intent, 1);
                    overridePendingTransition(R.anim.slide_up_back, R.anim.slide_down_back);
                }
            }
        });
    	// A long press offers deletion only for chapters with a non-empty RutaLocal. It returns
    	// true, consuming the press, in every case except when an exception is thrown.
    	listCapitulos.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> av, View item, int pos, long id) {
            	try{
                    CoreSources sourceActual = (CoreSources) DefaultDataContext.get("source");
                    final CoreCapitulo capitulo = sourceActual.capitulos.get(pos);
                    if(capitulo.RutaLocal != null && !capitulo.RutaLocal.equals("")){
                    	NotificationMessage.Builder builder = new NotificationMessage.Builder()
                    		.Icon(R.drawable.ic_delete_black)
                    		.ButtonsText(getString(R.string.accept), iuMenuManga.this.getString(R.string.cancel))
                    		.Title(String.format(getString(R.string.ask_delete_chapter),capitulo.capitulo))
                    		.OnButonClickListener(new NotificationMessage.OnButonClickListener() {
                    			
                    			@Override
                    			public void onClick(Button buton) {
                    				// The chapter is removed from the list only if its directory
                    				// was actually deleted. "[ALL]" refreshes every binding on
                    				// "source".
                    				if(buton==Button.ACEPT && Sistema.deleteDirectory(new File(capitulo.RutaLocal))){
        			                	CoreSources fuente = (CoreSources) getDefaultDataContext().get("source");
						            	fuente.capitulos.remove(capitulo);
        			                	getDefaultDataContext().update("source", "[ALL]");
        			                }
                    			}
                    		});
                    	notificate(builder);
                    }
            	}catch(Exception ex){
            		return false;
            	}
                return true;
            }
        });
    	// Slides the multi-select option bar in or out as the list's check boxes appear or
    	// disappear. Unlike the source panel, it loads a fresh Animation each time.
    	listCapitulos.setOnCheckedVisibilityChangeListener(new MListView.OnCheckedVisibilityChangeListener() {
    		private boolean Showing = false;

    		@Override
    		public void OnCheckedVisibilityChange(int visibility) {
    			if(visibility==View.VISIBLE){
    				if(!Showing){
        				Showing = true;
        				Animation animation = AnimationUtils.loadAnimation(iuMenuManga.this, R.anim.slide_down);
        				animation.setDuration(200);
						animation.setInterpolator(new DecelerateInterpolator());
						animation.setAnimationListener(new Animation.AnimationListener() {
						
							@Override
							public void onAnimationStart(Animation animation) {
								ly_capitulos_opcionMultiple.setVisibility(View.VISIBLE);
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {}
							
							@Override
							public void onAnimationEnd(Animation animation) {}
						});
						ly_capitulos_opcionMultiple.startAnimation(animation);
    				}
    			}else{
    				ly_capitulos_opcionMultiple.setVisibility(View.GONE);
    				if(Showing){
        				Showing = false;
        				Animation animation = AnimationUtils.loadAnimation(iuMenuManga.this, R.anim.slide_up);
        				animation.setDuration(200);
						animation.setInterpolator(new DecelerateInterpolator());
						animation.setAnimationListener(new Animation.AnimationListener() {
						
							@Override
							public void onAnimationStart(Animation animation) {}
							
							@Override
							public void onAnimationRepeat(Animation animation) {}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								ly_capitulos_opcionMultiple.setVisibility(View.GONE);
							}
						});
						ly_capitulos_opcionMultiple.startAnimation(animation);
    				}
    			}
    		}
    	});
    	findViewById(R.id.btnInvertirCapitulos).setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		try{
        			CoreSources s = (CoreSources) DefaultDataContext.get("source");
        			// Reverses the chapter list in place. Positions used by clicks and checked
        			// rows refer to this reversed order afterwards.
        			Collections.reverse(s.capitulos);
        			DefaultDataContext.update("source","capitulos");
        		}catch(Exception ex){

        		}
        	}
        });
    	ly_capitulos_opcionMultiple = (MLinearLayout) findViewById(R.id.ly_capitulos_opcionMultiple);
    	// Local mangas get a bar for deleting, cancelling and select-all; online mangas get one
    	// for downloading, cancelling and select-all.
    	if(Application.getInstance().getMangaActual().local){
    		ly_capitulos_opcionMultiple.addView(getLayoutInflater().inflate(R.layout.ly_opciones_capitulos_local, null));
        	ly_capitulos_opcionMultiple.findViewById(R.id.ly_capitulos_multiple_borrar).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try{
						NotificationMessage.Builder builder = new NotificationMessage.Builder()
							.Icon(R.drawable.ic_delete_black)
			        		.ButtonsText(getString(R.string.accept), iuMenuManga.this.getString(R.string.cancel))
			        		.Title(iuMenuManga.this.getString(R.string.ask_delete_selected_mangas))
			        		.OnButonClickListener(new NotificationMessage.OnButonClickListener() {
		
								@Override
								public void onClick(Button buton) {
									if(buton==Button.ACEPT){
										CoreSources s = (CoreSources) getDefaultDataContext().get("source");
										// Checked rows are positions in the current chapter list.
										ArrayList<Integer> checked = listCapitulos.getCheckedRows();
										ArrayList<CoreCapitulo> capitulos = s.capitulos;
										// delete from the highest index down so earlier indices stay valid
										Collections.sort(checked);
										// For example, checked rows [5, 1, 3] become [1, 3, 5]
										// after sorting and [5, 3, 1] after reversing. A chapter
										// whose directory cannot be deleted stays in the list.
										Collections.reverse(checked);
										for(Integer index : checked){
											CoreCapitulo capitulo = capitulos.get(index);
											if(Sistema.deleteDirectory(new File(capitulo.RutaLocal)))
												s.capitulos.remove(capitulo);
										}
										getDefaultDataContext().update("source", "[ALL]");
										// Clearing the checks hides the option bar through the
										// visibility listener above.
										listCapitulos.clearCheckedList();
									}
								}
							});
		                	notificate(builder);
					}catch(Exception ex){

					}
				}
			});
        	ly_capitulos_opcionMultiple.findViewById(R.id.ly_capitulos_multiple_cancelar).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					listCapitulos.clearCheckedList();
				}
			});
        	ly_capitulos_opcionMultiple.findViewById(R.id.ly_capitulos_multiple_all).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Acts as a toggle: if any row is checked, everything is unchecked; otherwise
					// every row is checked.
					if(listCapitulos.getCheckedRows().size()>0){
						listCapitulos.unselectAll();
					}else{
						listCapitulos.selectAll();
					}
				}
			});
    	}else{
    		ly_capitulos_opcionMultiple.addView(getLayoutInflater().inflate(R.layout.ly_opciones_capitulos_remoto, null));
    		ly_capitulos_opcionMultiple.findViewById(R.id.ly_capitulos_descargarMultiple).setOnClickListener(new View.OnClickListener() {
				
    			@Override
				public void onClick(View v) {
					try{
    				CoreSources s = (CoreSources) DefaultDataContext.get("source");
    				ArrayList<CoreCapitulo> capitulos = s.capitulos;
    				ArrayList<Integer> checked = listCapitulos.getCheckedRows();
    				// Starts a download for each checked chapter. Progress then arrives through
    				// the refresh broadcast receiver.
    				for(Integer index : checked){
    					capitulos.get(index).StartDownload();
    				}
    				listCapitulos.clearCheckedList();
					}catch(Exception ex){}
				}
			});
    		ly_capitulos_opcionMultiple.findViewById(R.id.ly_capitulos_multiple_cancelar).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					listCapitulos.clearCheckedList();
				}
			});
    		ly_capitulos_opcionMultiple.findViewById(R.id.ly_capitulos_multiple_all).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(listCapitulos.getCheckedRows().size()>0){
						listCapitulos.unselectAll();
					}else{
						listCapitulos.selectAll();
					}
				}
			});
    	}
    	View btnRate = findViewById(R.id.btn_iumenumanga_rate);
    	btnRate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				frgVotos.newInstance().showDialog(iuMenuManga.this, Application.getInstance().getMangaActual());
			}
		});
    	// Rating requires a logged-in user, so the button is hidden otherwise.
    	btnRate.setVisibility(Application.getInstance().getCurrentUser()==null?View.GONE:View.VISIBLE);
    	final MTextView lblFavorito = (MTextView) findViewById(R.id.lbl_iumenumanga_add_favorito);
       	findViewById(R.id.lbl_iumenumanga_add_favorito).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The label stays disabled until a callback from coreFavoritos re-enables it,
				// which blocks repeated taps during the request.
				lblFavorito.setEnabled(false);
				// Each listener sets the label from whichever callback fires: onFavoritoBorrado
				// offers "add", while onFavoritoAgregado and isFavorito offer "remove". The
				// callback, not the starting branch, decides the final state.
				if(Application.getInstance().getMangaActual().isFavorito()){
					coreFavoritos.deleteFavorito(Application.getInstance().getMangaActual(),new coreFavoritos.FavoritoListener() {
						
						@Override
						public void onFavoritoBorrado(boolean borrado) {
							lblFavorito.setText(Html.fromHtml(iuMenuManga.this.getString(R.string.addfavorite)));
							lblFavorito.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_favourite, 0, 0, 0);
							lblFavorito.setEnabled(true);
						}
						
						@Override
						public void onFavoritoAgregado(boolean actualizada) {
							lblFavorito.setText(Html.fromHtml(iuMenuManga.this.getString(R.string.removefavorite)));
							lblFavorito.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_del_favourite, 0, 0, 0);
							lblFavorito.setEnabled(true);
						}
						
						@Override
						public void isFavorito(boolean es) {
							lblFavorito.setText(Html.fromHtml(iuMenuManga.this.getString(R.string.removefavorite)));
							lblFavorito.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_del_favourite, 0, 0, 0);
							lblFavorito.setEnabled(true);
						}
					});
				}else{
					coreFavoritos.addFavorito(Application.getInstance().getMangaActual(),new coreFavoritos.FavoritoListener() {
						
						@Override
						public void onFavoritoBorrado(boolean borrado) {
							lblFavorito.setText(Html.fromHtml(iuMenuManga.this.getString(R.string.addfavorite)));
							lblFavorito.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_favourite, 0, 0, 0);
							lblFavorito.setEnabled(true);
						}
						
						@Override
						public void onFavoritoAgregado(boolean actualizada) {
							lblFavorito.setText(Html.fromHtml(iuMenuManga.this.getString(R.string.removefavorite)));
							lblFavorito.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_del_favourite, 0, 0, 0);
							lblFavorito.setEnabled(true);
						}
						
						@Override
						public void isFavorito(boolean es) {
							lblFavorito.setText(Html.fromHtml(iuMenuManga.this.getString(R.string.removefavorite)));
							lblFavorito.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_del_favourite, 0, 0, 0);
							lblFavorito.setEnabled(true);
						}
					});
				}
				try {
            		// RESULT_OK is set as soon as the label is tapped, before any callback reports
            		// the outcome.
            		setResult(RESULT_OK);
                } catch (Exception e) {}
			}
		});
		// Initial label state comes from the stored favourite flag. It is hidden for local mangas.
		if (Application.getInstance().getMangaActual().isFavorito()){
				lblFavorito.setText(Html.fromHtml(getString(R.string.removefavorite)));
				lblFavorito.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_del_favourite, 0, 0, 0);
		}else{
			lblFavorito.setText(Html.fromHtml(getString(R.string.addfavorite)));
			lblFavorito.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_favourite, 0, 0, 0);
		}
		if(Application.getInstance().getMangaActual().local)
			lblFavorito.setVisibility(View.GONE);
		tryGetComentariosAsynk();
		View error = findViewById(R.id.lbl_iumenumanga_error);
		error.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				frgError.newInstance().showDialog(iuMenuManga.this);
			}
		});
		// Error reporting, help, sharing and source alerts have no meaning for local mangas and
		// are hidden.
		if(manga.local)
			error.setVisibility(View.GONE);
		View help = findViewById(R.id.lbl_iumenumanga_sugerencias_ayuda);
		help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "http://www.app-site.example/forums";
				// With a logged-in user, the forum is opened through a login page, and the nick
				// and pass are URI-encoded into the query.
				if(Application.getInstance().getCurrentUser()!=null)
					url = Sistema.source + "app_openforum_loged.php?f=4&username=" + Uri.encode(Application.getInstance().getCurrentUser().nick) + "&password=" + Uri.encode(Application.getInstance().getCurrentUser().pass) + "&redirect=" + "http://www.app-site.example/forums";
				try{
					CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
					builder.setToolbarColor(getResources().getColor(R.color.actionbar_color));
					builder.setStartAnimations(iuMenuManga.this, R.anim.anim_slide_in_right, Animation.INFINITE);
					builder.setExitAnimations(iuMenuManga.this, Animation.INFINITE, R.anim.anim_slide_out_left);
					CustomTabsIntent customTabsIntent = builder.build();
					// A Custom Tab is tried first. If it throws, a plain ACTION_VIEW intent is
					// tried, and a failure there is ignored.
					customTabsIntent.launchUrl(iuMenuManga.this, Uri.parse(url));
				}catch(Exception ex){
					try{
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(browserIntent);
					}catch(Exception ex2){}
				}
			}
		});
		if(manga.local)
			help.setVisibility(View.GONE);
		// Creates a home screen shortcut for this manga, using the cover image as its icon.
		findViewById(R.id.lbl_iumenumanga_pin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					ImageView image = (ImageView) findViewById(R.id.imgCover_menumanga);
					MCircularImageView imgDestino = (MCircularImageView) findViewById(R.id.img_manga_circular);
					Bitmap bitmap = null;
					try {
						// The fast path handles a plain BitmapDrawable. Otherwise the catch
						// unwraps other drawable types.
						bitmap = ((BitmapDrawable)(image).getDrawable()).getBitmap();
					} catch (Exception ex) {
						try {
							Drawable drawable = image.getDrawable();
							if (drawable instanceof TransitionDrawable) {
								TransitionDrawable transition = (TransitionDrawable) drawable;
								// Tries layers 0 to 2 and keeps the last one that getDrawable
								// returns without throwing. With two layers, drawable ends as
								// layer 1.
								for(int i=0; i<3;i++){
									try{
										drawable = transition.getDrawable(i);
									}catch(Exception ex2){}
								}
							}
							if(drawable instanceof GlideBitmapDrawable){
								GlideBitmapDrawable d = (GlideBitmapDrawable) drawable;
								bitmap = d.getBitmap();
							}else if(drawable instanceof BitmapDrawable){
								bitmap = ((BitmapDrawable)drawable).getBitmap();
							}else
								return;
						} catch (Exception ix) {}
					}
					if(bitmap!=null){
						// The icon is made by putting the cover into a circular image and
						// capturing the ly_manga_shortcut view from its drawing cache.
						imgDestino.setImageBitmap(bitmap);
						View view = findViewById(R.id.ly_manga_shortcut);
						view.setDrawingCacheEnabled(true);
						view.buildDrawingCache();
						bitmap = view.getDrawingCache();
						Intent shortcutIntent = new Intent(getApplicationContext(),iuMenuManga.class);
						shortcutIntent.setAction(Intent.ACTION_MAIN);
						// The shortcut relaunches this activity with SHORTCUT set to the manga id,
						// which onCreate and onNewIntent read back.
						shortcutIntent.putExtra("SHORTCUT",Application.getInstance().getMangaActual().ID);
						Intent addIntent = new Intent();
						addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
						// The "(+17)" marker is stripped from the shortcut label.
						addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, Application.getInstance().getMangaActual().titulo.replace("(+17)", ""));
						addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
						addIntent.putExtra("SHORTCUT", Application.getInstance().getMangaActual().ID);
                        addIntent.putExtra("duplicate", false);
						// The shortcut is installed through the launcher's INSTALL_SHORTCUT
						// broadcast, and "duplicate" false is passed with it.
						addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
				        getApplicationContext().sendBroadcast(addIntent);
						
				        // Afterwards the user is taken to the home screen.
				        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
				        homeIntent.addCategory(Intent.CATEGORY_HOME);
				        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        startActivity(homeIntent);
					}
				} catch (Exception e) {}
			}
		});
		View share = findViewById(R.id.lbl_iumenumanga_share);
		share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					// The shared link carries the manga id as "manga=", the same form that
					// onCreate and onNewIntent parse from VIEW intents.
					intent.putExtra(Intent.EXTRA_TEXT, "http://app-site.example/datasource/app_link_manga.php?manga=" + manga.ID.toString());
					intent.putExtra(Intent.EXTRA_SUBJECT, "Download MangaOtaku!");
					startActivity(Intent.createChooser(intent, "Share"));
				} catch(Exception e) {}
			}
		});
		if(manga.local)
			share.setVisibility(View.GONE);
		View Notificacion = findViewById(R.id.lbl_iumenumanga_add_notification);
		Notificacion.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// The dialog reuses the sources adapter, whose rows have the per-source alert
					// button. Before sources finish loading, the tap does nothing.
					if (sourcesAdapter != null) {
					    DialogList.newInstance(getString(R.string.sources))
					            .setAdapter(sourcesAdapter).show(getSupportFragmentManager().beginTransaction(), "", false);
					}
				} catch (Exception ex) {}
			}
		});
		if(manga.local)
			Notificacion.setVisibility(View.GONE);
		View OlvidarUltimo = findViewById(R.id.lbl_iumenumanga_olvidarUltimoLeido);
		OlvidarUltimo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The labels are refreshed only when coreMarcador reports success. If
				// ultimoCapituloLeido is then null, toString throws and the label shows "0".
				if (coreMarcador.olvidarUltimoCapituloLeido(Application.getInstance().getMangaActual())) {
					try {
						lblUltimoLeido.setText(Application.getInstance().getMangaActual().ultimoCapituloLeido.toString());
					} catch (Exception ex) {
						lblUltimoLeido.setText("0");
					}
                    try {
                        float leido = Application.getInstance().getMangaActual().ultimoCapituloLeido;
                        float online = Application.getInstance().getMangaActual().ultimoCapitulo;
                        if (leido == online) {
                            lblUltimoLeido.setTypeface(null, Typeface.BOLD);
                            lblUltimoOnline.setTypeface(null, Typeface.BOLD);
                            lblUltimoLeido.setTextColor(Color.BLACK);
                        } else {
                            lblUltimoLeido.setTypeface(null, Typeface.BOLD);
                            lblUltimoOnline.setTypeface(null, Typeface.BOLD);
                            lblUltimoLeido.setTextColor(Color.RED);
                        }
                    } catch (Exception ex) {}
				}
			}
		});
		btnRevealCapitulos = (MCircleButton) findViewById(R.id.btn_iumenumanga_capitulos);
		if(btnRevealCapitulos!=null){
			btnRevealCapitulos.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View view) {
					 
					// The click is delayed by the platform's short animation time before acting.
					btnRevealCapitulos.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								// For a licensed manga, a licence dialog replaces any earlier one
								// tagged "licencia". The chapter panel opens along with it only in
								// the stupidVariable mode, and only when IDManga is not -1.
								if(Application.getInstance().getMangaActual().isLicenciado()){
									FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
								    Fragment prev = getSupportFragmentManager().findFragmentByTag("licencia");
								    if (prev != null) {
								        ft.remove(prev);
								    }
								    ft.addToBackStack(null);
								    iuLicencia.newInstance().show(ft, "licencia");
								    if (Sistema.stupidVariable && manga.IDManga != -1)
								    	ly_capitulos_test.invert(view);
								}else
									ly_capitulos_test.invert(view);
							} catch (Exception ex) {}
						}
					}, getResources().getInteger(android.R.integer.config_shortAnimTime));
				}
			});
		}
		// A licensed manga outside that mode gets a lock icon and has its chapter area hidden.
		if (Application.getInstance().getMangaActual().isLicenciado()){  //es licenciado
			if (!Sistema.stupidVariable) {
				btnRevealCapitulos.setImageDrawable(getResources().getDrawable(R.drawable.bloqueo_white));
				rootCapitulos.setVisibility(View.GONE);
			}
		}else{
			rootCapitulos.setVisibility(View.VISIBLE);
		}
		// When the layout has background_tablet, the reveal button gets a camera icon and a
		// listener that always toggles the panel, replacing the one set above. A licensed manga
		// gets the licence fragment embedded in place.
		if(background_tablet!=null){
			btnRevealCapitulos.setImageDrawable(getResources().getDrawable(R.drawable.ic_camera_alt));
			btnRevealCapitulos.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					ly_capitulos_test.invert(view);
				}
			});
			if (Application.getInstance().getMangaActual().isLicenciado()){//es licenciado
				View rowLayout = findViewById(R.id.ly_capitulo_licencia);
				FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
	            rowLayout.setId(111); // temp id
	            Fragment myFrag = iuLicencia.newInstance();
	            fragTransaction.add(rowLayout.getId(), myFrag, "licencia");
	            fragTransaction.commit();
			}
		}
		// In this mode, a manga whose IDManga is not -1 shows no chapter panel at all.
		if (Sistema.stupidVariable && manga.IDManga != -1) {
			btnRevealCapitulos.setVisibility(View.GONE);
			rootCapitulos.setVisibility(View.GONE);
		}
		final ImageView imgZoom = (ImageView) findViewById(R.id.iv_zoom);
		// Start time of the header load, used to pace the reveal animation below.
		final long starttime = System.nanoTime();
		// In this mode, the header image is not loaded, and the reveal simply runs after 2000 ms.
		if (Sistema.stupidVariable && manga.IDManga != -1) {
			imgZoom.postDelayed(new Runnable() {
				@Override
				public void run() {
					RevealLayout reveal = (RevealLayout) findViewById(R.id.manga_zoom_view_reveal);
					reveal.reveal(reveal.getMeasuredWidth() / 2, reveal.getMeasuredHeight() / 2);
					reveal.setRevealAnimationTime(2000);
				}
			}, 2000);
		} else {
			ImageView img = imgZoom;
			String cabecera = manga.getCabecera();
			Application.getInstance().tryLoadImage(this,img, cabecera, false, R.drawable.no_pic_big, false, new RequestListener<String, GlideDrawable>() {
				@Override
				public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
					// If the load took less than 2000 ms, the reveal is posted after a further
					// delay equal to the elapsed time. For example, a 500 ms load reveals at about
					// 1000 ms. Loads of 2000 ms or more reveal at once.
					final long duration = TimeUnit.MILLISECONDS.convert(System.nanoTime() - starttime, TimeUnit.NANOSECONDS);
					if (duration < 2000) {
						img.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									RevealLayout reveal = (RevealLayout) findViewById(R.id.manga_zoom_view_reveal);
									reveal.reveal(reveal.getMeasuredWidth() / 2, reveal.getMeasuredHeight() / 2);
									reveal.setRevealAnimationTime(2000);
								} catch (Exception ex) {}
							}
						}, duration);
					} else {
						try {
							RevealLayout reveal = (RevealLayout) findViewById(R.id.manga_zoom_view_reveal);
							reveal.reveal(reveal.getMeasuredWidth() / 2, reveal.getMeasuredHeight() / 2);
							reveal.setRevealAnimationTime(2000);
						} catch (Exception ex) {}
					}
					// Returning false lets Glide go on and put the error image into the view.
					return false;
				}
				
				@Override
				public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
					final long duration = TimeUnit.MILLISECONDS.convert(System.nanoTime() - starttime, TimeUnit.NANOSECONDS);
					if (duration < 2000) {
						img.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									RevealLayout reveal = (RevealLayout) findViewById(R.id.manga_zoom_view_reveal);
									reveal.reveal(reveal.getMeasuredWidth() / 2, reveal.getMeasuredHeight() / 2);
									reveal.setRevealAnimationTime(2000);
								} catch (Exception ex) {}
							}
						}, duration);
					} else {
						try {
							RevealLayout reveal = (RevealLayout) findViewById(R.id.manga_zoom_view_reveal);
							reveal.reveal(reveal.getMeasuredWidth() / 2, reveal.getMeasuredHeight() / 2);
							reveal.setRevealAnimationTime(2000);
						} catch (Exception ex) {}
					}
					// Returning false lets Glide set the loaded drawable on the view as usual.
					return false;
				}
			});
			imgZoom.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog.Builder alerta = new AlertDialog.Builder(iuMenuManga.this);
	        		alerta.setMessage(Html.fromHtml(iuMenuManga.this.getString(R.string.ask_set_background)));
	        		 alerta.setCancelable(true);
	        		 alerta.setPositiveButton(Html.fromHtml(iuMenuManga.this.getString(R.string.yes)), new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int id) {
	        				try {
	        					WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getApplicationContext());
	        					Drawable header = imgZoom.getDrawable();
	        					if (header instanceof TransitionDrawable)
	        						header = ((TransitionDrawable)header).getDrawable(((TransitionDrawable)header).getNumberOfLayers() - 1);
	        					// Glide's bitmap drawable and a plain BitmapDrawable both expose
	        					// getBitmap. Any other type throws ClassCastException, the catch
	        					// swallows it, and the wallpaper is left unchanged.
	        					Bitmap bitmap = header instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable)header).getBitmap() : ((BitmapDrawable)header).getBitmap();
								myWallpaperManager.setBitmap(bitmap);
								Toast.makeText(iuMenuManga.this, "Wallpaper updated ;)", Toast.LENGTH_SHORT).show();
							} catch (Exception ex) {}
	            			dialog.dismiss();
	        			}
	        		});
	     
	        		alerta.setNegativeButton(Html.fromHtml(iuMenuManga.this.getString(R.string.no)), new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int id) {
	            			dialog.dismiss();
	        			}
	        		});
	     
	        		AlertDialog alert = alerta.create();
	        		alert.show();
				}
			});
		}
		// registrar broadcast
		LocalBroadcastManager.getInstance(this)
				.registerReceiver(mDownloadRefreshBroadcast,
						new IntentFilter("MANGAON_REFRESH_DATA_INTENT"));

		// Both receivers are registered on every inicializar call, including the one from
		// onNewIntent. They are unregistered in finish and in onDestroy.
		LocalBroadcastManager.getInstance(this)
				.registerReceiver(mDownloadEndedBroadcast,
						new IntentFilter("DOWNLOAD_ENDED"));
		// Asks the VM to collect garbage after building the screen; the VM may ignore the hint.
		System.gc();
    	try {
            PullToZoomScrollView scroll = (PullToZoomScrollView) findViewById(R.id.scroll_view);
            // Starts the pull-to-zoom scroll at the top, including after onNewIntent reuses the
            // layout.
            scroll.smoothScrollTo(0, 0);
        } catch (Exception ex1) {}
		if (Sistema.stupidVariable && manga.IDManga != -1) {
			try {
				findViewById(R.id.view).setVisibility(View.GONE);
				// Removes the container's margins in this mode. Any failure leaves the layout as
				// it was.
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.lyContainerData)).getLayoutParams();
				lp.setMargins(0, 0, 0, 0);
			} catch (Exception ex3) {}
			OlvidarUltimo.setVisibility(View.GONE);
		}
        loadingManga.setVisibility(View.GONE);
		return true;
	}

	/**
	 * Shows comments in one of three ways: hidden for local mangas, an embedded frgComentarios_new
	 * fragment when the comments container exists, or a short preview list whose rows and label
	 * open the full comments dialog.
	 */
	private void tryGetComentariosAsynk(){
		final MTextView lblComentario = (MTextView)findViewById(R.id.lbl_iumenumanga_comentarios);
		final LinearLayout lyComentarios = (LinearLayout) findViewById(R.id.ly_datos_comentarios);
		if(Application.getInstance().getMangaActual().local){
			lyComentarios.setVisibility(View.GONE);
			if(lycomentariosTablet!=null)
				lycomentariosTablet.setVisibility(View.GONE);
		}else{
			if(lycomentariosTablet!=null){
				lyComentarios.setVisibility(View.GONE);
				frgComentarios_new frg = frgComentarios_new.newInstance();
				frg.manga_id = Application.getInstance().getMangaActual().ID.toString();
			    getSupportFragmentManager().beginTransaction().add(lycomentariosTablet.getId(), frg).commit();
			}else{
				lyComentarios.setVisibility(View.GONE);
				OnComentarioClick = new View.OnClickListener(){
		        	public void onClick(View view){
		        		frgComentarios_new frg = frgComentarios_new.newInstance();
		    			frg.manga_id = Application.getInstance().getMangaActual().ID.toString();
		    			frg.showDialog(iuMenuManga.this);
		        	}
		        };
		        lblComentario.setOnClickListener(OnComentarioClick);
				if(Application.getInstance().getMangaActual()!=null){
					// Requests a preview with the arguments "", "-1" and 3. The callback may run
					// off the UI thread, hence the post to listCapitulos.
					CoreManga.getComments(iuMenuManga.this, Application.getInstance().getMangaActual().ID.toString(), "", "-1", 3, new CoreManga.CommentsListener() {
						
						@Override
						public void onCommentsRecived(final ArrayList<CoreManga.Comentarios> commments, final String cantidad) {
							listCapitulos.post(new Runnable(){
								public void run(){
									// The count label is filled with the cantidad string returned
									// by the server.
									lblComentario.setText(String.format(Locale.getDefault(), getString(R.string.comments),cantidad));
									LayoutInflater li = LayoutInflater.from(iuMenuManga.this);
									for(final CoreManga.Comentarios c : commments){
										final View v = li.inflate(R.layout.row_comentarios_simple, null);
										((MTextView)v.findViewById(R.id.lbl_row_comentarios_simple_comentario)).setText(c.comentario);
										((MTextView)v.findViewById(R.id.lbl_row_comentarios_simple_user)).setText(c.autor);
										// Avatar loading is posted per row, so Glide starts after
										// each row view exists.
										v.post(new Runnable(){
											public void run(){
												try{
													// An avatar ending in ".gif" is loaded as an
													// animated circle unless global animation is turned
													// off. Otherwise it is loaded as a static circle.
													if(c.avatar.toLowerCase().trim().endsWith(".gif") && !Sistema.avoidGlobalAnimation){
		                    							CropCircleTransformation cropCircleTransformation = new CropCircleTransformation(iuMenuManga.this);
		                    							// A separate bitmap pool of 1024 * 1024 * 10 =
		                    							// 10,485,760 bytes is created for each GIF avatar's
		                    							// circle transformation.
		                    							BitmapPool bitmapPool = new LruBitmapPool(1024*1024*10);
														Glide.with(iuMenuManga.this)
	                    								.load(c.avatar)
		                    							.asGif()
		                    							.transform(new GifDrawableTransformation(cropCircleTransformation, bitmapPool))
		                    							.skipMemoryCache(true)
		                    							.placeholder(R.drawable.mw_simple)
		                    							.diskCacheStrategy(DiskCacheStrategy.SOURCE)
	                    								.into((ImageView)v.findViewById(R.id.img_row_comentarios_simple_user));
		                    						}else{
		                    						   Glide.with(iuMenuManga.this)
		                    							.load(c.avatar)
		                    							.bitmapTransform(new CropCircleTransformation(iuMenuManga.this))
		                    							.placeholder(R.drawable.mw_simple).skipMemoryCache(true)
		                    							.into((ImageView)v.findViewById(R.id.img_row_comentarios_simple_user));
		                    						}
												}catch(Exception ignore){ignore.printStackTrace();}
											}
										});
										v.setOnClickListener(OnComentarioClick);
										lyComentarios.addView(v);
									}
									lyComentarios.setVisibility(View.VISIBLE);
								}
							});
						}
					});
				}
			}
		}
	}

    /**
     * Hides any message currently showing before showing the new one, so only one notification is
     * visible at a time.
     */
    public void notificate(NotificationMessage.Builder builder){
    	if(notificator.status == NotificationMessage.Status.SHOW)
			notificator.Hide();
		notificator.Show(builder);
    }
	
	@Override
	@SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the chapter viewer. Returning from it refreshes the chapter rows and
		// the last-read value, then recolours the labels the same way inicializar does.
		if (requestCode == 1) {
        	getDefaultDataContext().update("source","capitulos");
        	getDefaultDataContext().update("manga","ultimoCapituloLeido");
			try {
				float leido = Application.getInstance().getMangaActual().ultimoCapituloLeido;
				float online = Application.getInstance().getMangaActual().ultimoCapitulo;
				if (leido == online) {

					lblUltimoLeido.setTypeface(null, Typeface.BOLD);
					lblUltimoOnline.setTypeface(null, Typeface.BOLD);
					lblUltimoLeido.setTextColor(Color.BLACK);
				} else {
					lblUltimoLeido.setTypeface(null, Typeface.BOLD);
					lblUltimoOnline.setTypeface(null, Typeface.BOLD);
					lblUltimoLeido.setTextColor(Color.RED);
				}
			} catch (Exception ex) {}
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
	}
	
	@Override
	public void finish(){
		// Finishing drops "similares" from the data context and interrupts all four worker
		// threads, so their interrupt checks skip any further UI updates.
		getDefaultDataContext().remove("similares");
		if(threadSinopsis!=null)
			threadSinopsis.interrupt();
		if(threadFuentes!=null)
			threadFuentes.interrupt();
		if(thrCapitulos!=null)
			thrCapitulos.interrupt();
		if(threadSimilares!=null)
			threadSimilares.interrupt();
		threadSinopsis = null;
		threadFuentes = null;
		thrCapitulos = null;
		threadSimilares = null;
		// Empties the chapter list of every loaded source and sets the manga's fuentes to null.
		// The current manga itself stays set in Application.
		if(Application.getInstance().getMangaActual()!=null && Application.getInstance().getMangaActual().getFuentes()!=null){
			for(CoreSources s : Application.getInstance().getMangaActual().getFuentes()){
				s.capitulos.clear();
				s.capitulos = new ArrayList<CoreCapitulo>();
			}
			Application.getInstance().getMangaActual().getFuentes().clear();
			Application.getInstance().getMangaActual().setFuentes(null);
		}
		// Receivers are unregistered here and again in onDestroy, whichever runs first.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadRefreshBroadcast);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadEndedBroadcast);
		super.finish();
		// The exit animation mirrors the slide used when a chapter or similar manga is opened.
		overridePendingTransition(R.anim.slide_up_front, R.anim.slide_down_front);
	}
	
	/**
	 * Back closes open overlays first, in this order: source panel, option bar, checked rows,
	 * notification, open chapter reveal. Only when none is open does it leave the screen.
	 */
	@Override
	public void onBackPressed() {
		try{
			if(ly_capitulos_opcionMultiple==null)
				super.onBackPressed();
			if(ylFuentes.getVisibility() == View.VISIBLE){
				btnMostrarFuentes.performClick();
				return;
			}else if(ly_capitulos_opcionMultiple.getVisibility() == View.VISIBLE){
				listCapitulos.tryHideChecks();
				return;
			}else if(listCapitulos.getCheckedRows().size()>0){
				listCapitulos.clearCheckedList();
				return;
			}else if(notificator.status == NotificationMessage.Status.SHOW){
				notificator.Hide();
				return;
			}else if(ly_capitulos_test!=null && ly_capitulos_test.getStatus() != RevealLayout.Status.HIDE && ly_capitulos_test.getStatus() != RevealLayout.Status.HIDING){
                ly_capitulos_test.invert(btnRevealCapitulos);
                return;
            }
		}catch(Exception ex){
			
		}
        super.onBackPressed();
    }
	
	@Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// Parses a new intent the same way onCreate does, so a shortcut or link aimed at an
    	// already open screen can switch manga.
    	int codigoManga = -1;
    	if(intent!=null && Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction())){
			try{
                String url = intent.getData().toString();
                int index = intent.getData().toString().indexOf("manga=")+"manga=".length();
				if(index>"manga=".length()){
					codigoManga = Sistema.parseInt(url.substring(index));
				}
			}catch(Exception es){}
	    }else if(intent!=null && intent.getExtras()!=null && intent.getExtras().containsKey("SHORTCUT") && Application.getInstance().getMangaActual()!=null){
	    	codigoManga = intent.getExtras().getInt("SHORTCUT");
	    }
    	// Reloads only for a valid id that differs from the manga already shown. inicializar is
    	// called with false, so the existing layout is rebound rather than inflated again.
    	if(codigoManga != Application.getInstance().getMangaActual().ID && codigoManga != -1){
			final int codigo = codigoManga;
			new Thread(){
				@Override
    			public void run() {
					final CoreManga manga = CoreManga.getMangaOnline(codigo,this);
					runOnUiThread(new Runnable() {
					
						@Override
						public void run() {
							try{
								if(manga!=null){
									Application.getInstance().setMangaActual(manga);
									loadingManga.setVisibility(View.GONE);
									inicializar(Application.getInstance().getMangaActual(),false);
								}else
									finish();
							}catch(Exception ex){
								
							}
						}
					});
				}
			}.start();
		}
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Releases the orientation lock set in onPause.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        // Locks orientation to the current screen shape while paused: wider than tall gives
        // landscape, otherwise portrait.
        Point size = Sistema.getScreenSize();
        if (size.x > size.y)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
	}
	
	@Override
	public void onClick(int id) {
	}
	
    @Override
    protected void onDestroy() {
    	// Marks the screen as destroyed for the similar-titles thread, whose result may still
    	// arrive.
    	destroyed = true;
		// Also when destroyed without finish(), e.g. on a rotation.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadRefreshBroadcast);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadEndedBroadcast);
        try {
            // Detaches the adapter and removes the strip from its parent, which drops the view
            // references the adapter holds.
            if (listSimilares != null) {
                listSimilares.setAdapter(null);
                ((ViewGroup) listSimilares.getParent()).removeView(listSimilares);
            }
        } catch (Exception e) {}
        super.onDestroy();
    }

	@Override
	public void onCapitulosStarted(CoreSources source) {
		// Clearing "source" empties the bound chapter list while the new source loads, with the
		// loading panel shown.
		DefaultDataContext.set("source",null);
		loading.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Receives the chapters of a source. The same source arriving again, by equals, is ignored. An
	 * empty chapter list makes get(0) throw, the outer catch skips the scroll logic, and the
	 * source is still bound at the end.
	 */
	@Override
	public void onCapitulosRecived(final CoreSources source) {
        try{
            CoreSources sourceAnterior = (CoreSources) getDefaultDataContext().get("source");
            if(sourceAnterior!=null && sourceAnterior.equals(source))
                return;
            // If the first chapter number is higher than the source's stored UltimoCapitulo, the
            // stored value is raised and the picker text is refreshed.
            if(Sistema.parseDouble(source.UltimoCapitulo)<source.capitulos.get(0).capitulo)
            {
                source.UltimoCapitulo = source.capitulos.get(0).capitulo.toString();
                btnMostrarFuentes.setText(source.toString());
            }
            listCapitulos.post(new Runnable(){
                public void run(){
                    try{
                        loading.setVisibility(View.GONE);
                        // Scrolls to the chapter after the last one read, in either list order.
                        // The read number is exactly compared with each chapter number.
                        float capitulo = Sistema.parseFloat(Application.getInstance().getMangaActual().getUltimoCapituloLeido()[0]);
                        for(int i = 0; i < source.capitulos.size(); i++){
                            if(source.capitulos.get(i).capitulo==capitulo){
                                try{
                                    // Ascending [8, 9, 10] with 9 read at index 1 selects index 2
                                    // (chapter 10). Descending [10, 9, 8] selects index 0, the
                                    // earlier position, which is again chapter 10.
                                    if(source.capitulos.get(i+1).capitulo>capitulo)
                                        listCapitulos.setSelection(i + 1);
                                    else
                                        if(i==0)
                                            listCapitulos.setSelection(i);
                                        else
                                            listCapitulos.setSelection(i - 1);
                                }catch(Exception ex0){
                                    try{
                                        listCapitulos.setSelection(i - 1);
                                    }catch(Exception ex){}
                                }
                                break;
                            }
                        }
                    }catch(Exception ex){

                    }
                }
            });
        }catch(Exception ex){}
        // Binding "source" fills the chapter list. This runs before the posted scroll executes.
        DefaultDataContext.set("source",source);
	}
	
	@Override
	public void onCapitulosCancelled(CoreSources source) {
		
	}
	
	 /**
	  * Horizontal list of similar mangas. Tapping one replaces this screen with a new one for that
	  * manga.
	  */
	 public static class SimilarAdapter extends RecyclerView.Adapter<SimilarAdapter.ViewHolder> {
	    	ArrayList<CoreManga> similares;
	    	/**
	    	 * Holds the activity through a WeakReference, so the adapter does not keep it
	    	 * reachable. Clicks are ignored once it has been cleared.
	    	 */
	    	WeakReference<Activity> parent;
	        public SimilarAdapter(ArrayList<CoreManga> similares,Activity menu) {
	            this.similares = similares;
	            this.parent = new WeakReference<Activity>(menu);
	        }

	        @Override
	        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	        	ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext())
	                    .inflate(R.layout.row_manga_similar, parent, false);
	            return new ViewHolder(v);
	        }

	        @Override
	        public void onBindViewHolder(final ViewHolder holder, final int position) {
	        	try {
	        		final CoreManga item = similares.get(position);
	        		try {
						Glide.with(holder.imgcover.getContext())
							.load(item.imagen)
							.centerCrop()
							.error(R.drawable.mw_simple)
							.placeholder(R.drawable.mw_simple)
							.priority(Priority.LOW)
							.into(holder.imgcover);
					} catch (Exception ex) {}
	                holder.lblTitulo.setText(item.titulo);
	                holder.lblAutor.setText(item.autor);
	                // The favourite badge is never shown in this strip. The licensed badge depends
	                // on the manga, but it is always hidden in the stupidVariable mode.
	                holder.favorito.setVisibility(View.GONE);
	                holder.licenciado.setVisibility(item.isLicenciado()?View.VISIBLE:View.GONE);
	                if(Sistema.stupidVariable)
	                	holder.licenciado.setVisibility(View.GONE); 
	        		holder.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(parent==null || parent.get()==null)
								return;
							Activity menu = parent.get();
							// Setting the current manga before starting the activity matters,
							// because onCreate reads it from Application on the default path.
							Application.getInstance().setMangaActual(similares.get(position));
			                Intent intent = new Intent(menu, iuMenuManga.class);
			                menu.startActivityForResult(intent, 555);
			                menu.overridePendingTransition(R.anim.slide_up_back, R.anim.slide_down_back);
			               // Finishing the old screen avoids a stack of detail screens. Its
			               // finish() clears the source lists of the current manga, which by now
			               // is the newly chosen one.
			               if(menu instanceof iuMenuManga)
			            	   	menu.finish();
						}
					});
	        	} catch (Exception e) {}
	        }

	        @Override
	        public int getItemCount() {
	            return similares.size();
	        }

	        /**
	         * Caches the row's child views so binding avoids repeated lookups.
	         */
	        public static class ViewHolder extends RecyclerView.ViewHolder {
	        	public ImageView imgcover;
	        	public MTextView lblTitulo;
	        	public MTextView lblAutor;
	        	public View favorito;
	        	public View licenciado;
	            public ViewHolder(ViewGroup v) {
	                super(v);
	                imgcover = (ImageView)v.findViewById(R.id.imgCover);
	                lblTitulo = (MTextView)v.findViewById(R.id.lbl_row_manga_similar_titulo);
	                lblAutor = (MTextView)v.findViewById(R.id.lbl_row_manga_similar_autor);
	                favorito = v.findViewById(R.id.row_manga_fav);
	                licenciado = v.findViewById(R.id.img_manga_licenciado);
	            }
	        }
	    }
	 
	/**
	 * Rows of the source list, each with a label, a button to open the source's page and a button
	 * to subscribe to alerts for it.
	 */
	public static class SourcesAdapter extends Tools.OS.ItemsAdapter<CoreSources> {

		
		public SourcesAdapter(Context context) {
			super(context);
		}

		@Override
		protected View createView(final CoreSources item, final int pos, ViewGroup parent, LayoutInflater inflater) {
			// Rows are inflated with a null parent, so attributes that depend on a parent layout
			// are not applied.
			return inflater.inflate(R.layout.row_sources, null);
		}

		@Override
		protected void bindView(final CoreSources item, final int pos, View convertView) {
			MTextView lbl = Tools.ViewHolder.get(convertView, R.id.lbl_row_sources_source);
			lbl.setText(item.toString());
			Tools.ViewHolder.get(convertView, R.id.btn_row_sources_verWeb).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					item.OpenInBrowser();
				}
			});
			final MImageButton btnNotificacion  = Tools.ViewHolder.get(convertView, R.id.btn_row_sources_alerta);
			// The tag ties the button to the source it was last bound to.
			btnNotificacion.setTag(item);
			btnNotificacion.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					try {
						item.AddSourceNotification(new CoreSources.SourceNotificationListener() {
                            // s is read from the tag when the listener object is created, at click
                            // time. The icon changes only if the callback reports that same source
                            // object.
                            final CoreSources s = (CoreSources) v.getTag();
                            @Override
							public void onNotificationAdded(final CoreSources source) {
								try {
									v.post(new Runnable() {
										@Override
										public void run() {
											try {
												if(source==s){
													((MImageButton)v).setImageResource(source.drawableAdded);
													v.invalidate();
												}
											} catch (Exception ex2) {}
										}
									});
								} catch (Exception ex) {}
							}
						});
					} catch (Exception ex) {}
				}
			});
			// Each bind sets the icon from the source's drawableAdded.
			btnNotificacion.setImageResource(item.drawableAdded);
		}
	}
}
