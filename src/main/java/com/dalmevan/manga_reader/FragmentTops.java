/*
 * Shows one of three top-manga lists in an MGridView, picked by the type string that newInstance
 * stores in the arguments. onCreateView inflates the layout once and returns the same root on
 * later calls. It binds a MangaAdapter over the matching list held by Application and wires
 * incremental loading, action bar hide and show on scroll, and item clicks that set the current
 * manga and open iuMenuManga. The row style comes from Sistema.lastRowDisplaySelected and is
 * applied by setRowStile, which also writes the choice back to preferences; it runs again after
 * the activity is created and after a configuration change once layout has run. The first visible
 * position is saved with the instance state and restored 200 ms after onActivityCreated, while GIF
 * animation in the adapter is switched off 3 s after pause and on again at resume or on return
 * from the opened activity.
 */
package com.dalmevan.manga_reader;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.jalnenor.ISupportIncrementalLoading;
import com.jalnenor.MActivity;
import com.jalnenor.MGridView;
import com.jalnenor.Tools;
import com.dalmevan.manga_reader.masters.CoreManga;
import com.dalmevan.manga_reader.masters.MFragment;
import com.dalmevan.manga_reader.masters.MThread;
import com.dalmevan.manga_reader.masters.MangaAdapter;
import com.dalmevan.manga_reader.masters.Post;
import com.dalmevan.manga_reader.masters.Sistema;

import java.util.ArrayList;

public class FragmentTops extends MFragment {

	/**
	 * Argument key under which newInstance stores the list type that onCreateView reads back.
	 */
	private static final String TIPO_TOP = "TIPO_TOP";
	/**
	 * Type values compared by onCreateView and the click handler; any other value leaves the grid
	 * without an adapter.
	 */
	public static final String TOP_VISTOS = "TOP_VISTOS";
	public static final String TOP_VALORADOS = "TOP_VALORADOS";
	public static final String TOP_ADULTOS = "TOP_ADULTOS";

	MGridView grid = null;
	View root = null;
	String tipo = "";
	/**
	 * First visible position from a saved state; -1 means nothing to restore, and it is set back
	 * to -1 once applied.
	 */
	int lastGridPosition = -1;
	View loading;
	/**
	 * Both animations are reused by setRowStyleAnimated: fade out, switch the style, then fade
	 * back in.
	 */
	Animation  fadeIn = new AlphaAnimation(0.0f , 1.0f );
	Animation  fadeOut = new AlphaAnimation(1.0f  , 0.0f );


	public FragmentTops() {
		super();

	}

	/**
	 * Putting the type in the arguments lets the framework hand it back when it recreates the
	 * fragment.
	 */
	public static FragmentTops newInstance(String tipoTop){

		FragmentTops fragment = new FragmentTops();
		Bundle args = new Bundle();
		args.putString(TIPO_TOP, tipoTop);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Applies the stored row style, then runs a task 200 ms later on the grid's queue that closes
	 * the navigation drawer if the activity has one and scrolls to any saved position. Any
	 * exception in that task, such as from a detached activity, is swallowed.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRowStile(Sistema.lastRowDisplaySelected);




		grid.postDelayed(new Runnable() {
			@Override
			public void run() {
				try{
					DrawerLayout drawer = (DrawerLayout) ((MActivity)getActivity()).findViewById(R.id.drawer_layout);
					if(drawer != null)
						drawer.closeDrawer(getActivity().findViewById(R.id.navigation_drawer));
					if(lastGridPosition>-1){
						grid.setSelection(lastGridPosition);
						lastGridPosition=-1;
					}
				}catch(Exception e){}
				
			}
		}, 200);
	}

	@Override
	public View onCreateView(	LayoutInflater inflater,
								@Nullable ViewGroup container,
								@Nullable Bundle savedInstanceState) {
		
		// The request parameters form one flat list of alternating names and values, and the
		// request runs on an MThread off the UI thread.
		new MThread(null) {
			
			@Override
			public void run() {
				Post post = new Post();
				String php = "http://www.tumangaonline.com/index.php?";
				java.util.ArrayList<String> parametros = new  java.util.ArrayList<String>();
                parametros.add("option"); parametros.add("com_controlmanga");
                parametros.add("view");   parametros.add("capitulos");
                parametros.add("format"); parametros.add("raw");
                parametros.add("idManga");parametros.add("150");
                parametros.add("idCapitulo");parametros.add("702");
            
				post.getServerData2(parametros,php);
				post.getData();
			}
		}.start();

		// The argument wins; the saved "tipo" is only a fallback when the argument is missing.
		tipo  = getArguments().getString(TIPO_TOP);
		if(tipo==null && savedInstanceState != null){
			try {
				tipo = savedInstanceState.getString("tipo");
			}catch (Exception e){}
		}
		// The view is built once and kept in root. On later calls the same view is detached from
		// its old parent so it can be returned again with the same grid and adapter.
		if(root == null) {
			root = inflater.inflate(R.layout.fragment_tops, container, false);

			grid = (MGridView) root.findViewById(R.id.grid_listado);
			// The status bar height is added to the top padding only when the view is first built,
			// so it is not added twice.
			grid.setPadding(grid.getPaddingLeft(),grid.getPaddingTop()+Sistema.StatusBarHeight,grid.getPaddingRight(),grid.getPaddingBottom());


			loading = root.findViewById(R.id.loading_panel);

			// Each type binds to its own list in Application, and the click handler indexes that
			// same list by position.
			if (TOP_ADULTOS.equals(tipo)) {
				grid.setAdapter(new MangaAdapter(getContext(), grid, Application.getInstance().TOPADULTOS));
			} else if (TOP_VALORADOS.equals(tipo)) {
				grid.setAdapter(new MangaAdapter(getContext(), grid, Application.getInstance().TOPVALORADOS));
			} else if (TOP_VISTOS.equals(tipo)) {
				grid.setAdapter(new MangaAdapter(getContext(), grid, Application.getInstance().TOPVISTOS));
			}

		}else{
			try{
				((ViewGroup)root.getParent()).removeView(root);
			}catch(Exception e){}			
		}
		((iuMenuPrincipal)getActivity()).getCustomActionBar().showExtras(View.GONE);
		// The saved position is only stored here; the delayed task in onActivityCreated applies
		// it.
		if(savedInstanceState != null){
			try{
				lastGridPosition =  savedInstanceState.getInt("posicionGiro");
			}catch (Exception e){}
		}
		// The grid calls onDataRequest for the next page and onDataRecived to show it. Loading
		// starts at the current item count: with 40 items shown, the next call asks from offset
		// 40.
		grid.setAsyncDataListener(new MGridView.AysncDataListener() {
			// Holds the items from the last onDataRequest until onDataRecived appends them. It is
			// cleared once appended, so a request that threw appends nothing.
			ArrayList<CoreManga> recividos = null;
			@Override
			public void onDataRequest() {
				try{
					Tools.OS.ItemsAdapter adapter = (Tools.OS.ItemsAdapter) grid.getAdapter();
					// The adapter's item list must implement ISupportIncrementalLoading, or the
					// cast throws and nothing is loaded.
					recividos = ((ISupportIncrementalLoading) (adapter).getItemsList()).LoadMoreItemsAsync(adapter.getItemsList().size());

					// The spinner is shown through post, so it changes on the view's own thread
					// whichever thread calls onDataRequest.
					loading.post(new Runnable() {
						@Override
						public void run() {
							try{
								loading.setVisibility(View.VISIBLE);
							}catch(Exception e){}
							
						}
					});
				}catch(Exception e){}
			}

			@Override
			public void onDataRecived() {
				try{
					loading.setVisibility(View.GONE);
					if(recividos != null) {
						Tools.OS.ItemsAdapter adapter = (Tools.OS.ItemsAdapter) grid.getAdapter();
						adapter.getItemsList().addAll(recividos);
						recividos = null;
						adapter.notifyDataSetChanged();
					}
				}catch(Exception e){}

			}
		});
		grid.setOnScrollListener(new AbsListView.OnScrollListener() {

			// Offset at the last action bar change; it moves only after a change of 25 or more, so
			// small moves are ignored.
			private int mInitialScroll = 0;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }

			@Override
			public void onScroll(AbsListView view,
								 int firstVisibleItem, int visibleItemCount,
								 int totalItemCount) {

				// Example: from 0, offset 30 hides the action bar and sets the baseline to 30;
				// going back to 10 does nothing, and going back to 0 shows it again.
				final int scrolledOffset = grid.computeVerticalScrollOffset();
				if (Math.abs(scrolledOffset - mInitialScroll) >= 25) {
					// True when the offset grew, meaning the list moved further down its content.
					final boolean scrollUp = scrolledOffset > mInitialScroll;

					if (scrollUp)
					  ((iuMenuPrincipal)getActivity()).getCustomActionBar().Hide();
					else
					  ((iuMenuPrincipal)getActivity()).getCustomActionBar().Show();

					mInitialScroll = scrolledOffset;
				}
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(   AdapterView<?> adapterView,
									   View view,
									   int position,
									   long id) {

				// The position is used directly in the same list that backs the adapter for this type.
				if (TOP_ADULTOS.equals(tipo)) {
					Application.getInstance().setMangaActual(Application.getInstance().TOPADULTOS.get(position));
				} else if (TOP_VALORADOS.equals(tipo)) {
					Application.getInstance().setMangaActual(Application.getInstance().TOPVALORADOS.get(position));
				} else if (TOP_VISTOS.equals(tipo)) {
					Application.getInstance().setMangaActual(Application.getInstance().TOPVISTOS.get(position));
				}
				// A notification still on screen is hidden, with the action bar options, before
				// leaving; errors here are ignored.
				try {
					if(((iuMenuPrincipal)getActivity()).notificator.status == NotificationMessage.Status.SHOW) {
						((iuMenuPrincipal) getActivity()).notificator.Hide();
						((iuMenuPrincipal) getActivity()).getCustomActionBar().hideOptions();

					}
				}catch(Exception e){}

				// Request code 555 is matched in onActivityResult to switch GIF animation back on.
				Intent intent = new Intent(getActivity(), iuMenuManga.class);
				startActivityForResult(intent,555);
				getActivity().overridePendingTransition(R.anim.slide_up_back, R.anim.slide_down_back);
			}
		});

		return root;
	}

	/**
	 * Cambia el formato de visualisción de la list item o grid item con una anomación
	 * @param row_style 0=classic; 1=detail; 2=fashion 1; 3=fashion2
	 */
	public void setRowStyleAnimated(final int row_style) {

		// Does nothing until onCreateView has made the grid. The new style is applied only when
		// the 300 ms fade-out ends, and the fade-in starts 500 ms later, so a switch takes about
		// 1.1 s.
		if(grid!=null){

			fadeOut.setInterpolator(new AccelerateInterpolator());
			fadeOut.setDuration(300);
			// Fill after keeps the grid faded out from the end of the fade-out until fadeIn
			// starts.
			fadeOut.setFillEnabled(true);
			fadeOut.setFillAfter(true);
			// Setting the listener on each call replaces the one from any earlier call.
			fadeOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) { }

				@Override
				public void onAnimationEnd(Animation animation) {

					setRowStile(row_style);

					grid.postDelayed(new Runnable() {
						@Override
						public void run() {

							fadeIn.setInterpolator(new DecelerateInterpolator());
							fadeIn.setDuration(300);

							grid.startAnimation(fadeIn);
						}
					}, 500);
				}

				@Override
				public void onAnimationRepeat(Animation animation) { }
			});

			grid.startAnimation(fadeOut);

		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Column counts depend on the measured width, so the style is applied again on the next
		// global layout, and the listener removes itself so it runs once.
		final ViewTreeObserver observer = getView().getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new  ViewTreeObserver.OnGlobalLayoutListener(){
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {

				setRowStile(Sistema.lastRowDisplaySelected);

				try{
					// removeOnGlobalLayoutListener exists only from API 16; on older platforms the
					// call throws NoSuchMethodError and the older name is used.
					getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}catch (NoSuchMethodError e){
					getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}

			}

		});

	}

	/**
	 * Cambia el formato de visualisción de la list item o grid item
	 * @param row_style 0=classic; 1=detail; 2=fashion 1; 3=fashion2
	 */
	private void setRowStile(int row_style){

		// Each known style sets the column count and item layout, then stores the style in Sistema
		// and in preferences, where commit writes at once on this thread; unknown values change
		// nothing.
		switch (row_style){
			case Application.ROW_SINGLE:{
				try{
					grid.setNumColumns(1);
					grid.setItemView(R.layout.row_manga_list);
					Sistema.lastRowDisplaySelected=Application.ROW_SINGLE;
					frgConfiguracion.getPreferences().edit().putInt("lastRowDisplaySelected", Sistema.lastRowDisplaySelected).commit();
				}catch (Exception e){}
			}break;
			case Application.ROW_DETAIL:{
				try{
					grid.setNumColumns(getNumColumns(370));
					grid.setItemView(R.layout.row_manga_detail);
					Sistema.lastRowDisplaySelected=Application.ROW_DETAIL;
					frgConfiguracion.getPreferences().edit().putInt("lastRowDisplaySelected", Sistema.lastRowDisplaySelected).commit();
				}catch (Exception e){}
			}break;
			case Application.ROW_STYLED:{
				try{
					// Example: at density 3 a 142 dp column is 426 px, so a 1080 px grid gets 1080
					// / 426 = 2 columns.
					grid.setNumColumns(getNumColumns(142));
					grid.setItemView(R.layout.row_manga_fashion);
					Sistema.lastRowDisplaySelected=Application.ROW_STYLED;
					frgConfiguracion.getPreferences().edit().putInt("lastRowDisplaySelected", Sistema.lastRowDisplaySelected).commit();

				}catch (Exception e){}
			}break;
			case Application.ROW_STYLED2:{
				try {
					grid.setNumColumns(getNumColumns(340));
					grid.setItemView(R.layout.row_manga_fashion2);

					// When exactly two 340 dp columns fit, one wide column is used instead; any
					// other count is kept.
					if (grid.getNumColumnsCompat() == 2) {
						grid.setNumColumns(1);
					}
					Sistema.lastRowDisplaySelected=Application.ROW_STYLED2;
					frgConfiguracion.getPreferences().edit().putInt("lastRowDisplaySelected", Sistema.lastRowDisplaySelected).commit();

				}catch (Exception e){}
			}break;

			default:break;
		}
	}

	/**
	 * Obtiene el numero de columnas a mostrar según el tamaño de la pantalla
	 * @param anchoColumna ancho en pixels de la columna convertida a dps con esta funcion<br>
	 *                     float px =TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics());
	 * @return número de colimn pasables que puede mostrar en la pantalla
	 */
	private int getNumColumns(int anchoColumna) {
		int width= grid.getMeasuredWidth();
		if(width == 0){ // si aun no se ha calculado se obtiene el ancho de resolucion total del dispositivo
			width = Sistema.getScreenSize().x;
		}

		// The dp to px conversion is truncated, and so is the division, so a partial column is
		// dropped: 1000 px / 426 px gives 2.
		int anchoColumnaPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, anchoColumna, getResources().getDisplayMetrics());
		return width / anchoColumnaPx;
	}

	public MGridView getGrid() {
		return grid;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both values are read back in onCreateView under the same keys.
		outState.putInt("posicionGiro", grid.getFirstVisiblePosition());
		outState.putString("tipo",tipo);
	}

	@Override
	public void onActivityResult(  int requestCode,
								   int resultCode,
								   Intent data) {
		try{
			// 555 is the request from an item click, and only it switches GIF animation back on.
			// Other codes refresh the last-read list when the host is iuMenuPrincipal and then get
			// the default handling.
			if(requestCode == 555) {
				((MangaAdapter)grid.getAdapter()).avoidAnimaateGif(false);

			}else {
				if (getActivity() != null && getActivity() instanceof iuMenuPrincipal) {
					((iuMenuPrincipal) getActivity()).updateLastReadAdapter();
				}
				super.onActivityResult(requestCode, resultCode, data);

			}
		}catch(Exception e){}
	}

	@Override
	public void onDestroy() {
		grid.setAdapter(null);
		((ViewGroup)grid.getParent()).removeView(grid);
		super.onDestroy();
	}

	@Override
	public void UpdateList() {

		// Setting the same adapter again makes the grid rebuild its rows; the first visible
		// position is taken beforehand and restored after.
		int indicePosicion_Anterior =  grid.getFirstVisiblePosition();
		grid.setAdapter(grid.getAdapter());
		grid.setSelection(indicePosicion_Anterior);
	}

	@Override
	public void onPause(){
		super.onPause();
		// GIF animation is paused 3 s after pause, not at once, unless resumed by then. onResume
		// turns it back on.
		grid.postDelayed(new Runnable() {
			@Override
			public void run() {
				try{
					if(grid!=null && grid.getAdapter() != null && !isResumed()){
						((MangaAdapter)grid.getAdapter()).avoidAnimaateGif(true);
					}
				}catch (Exception e){}
			}
		}, 3000);
	}

	@Override
	public void onResume() {
		super.onResume();
		try{
			// The adapter is null when the type matched none of the three constants.
			if(grid!=null && grid.getAdapter() != null){
				((MangaAdapter)grid.getAdapter()).avoidAnimaateGif(false);
			}
		}catch (Exception e){}
	}
}
