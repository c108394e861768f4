/*
 * Shows a news grid whose optional top header is an auto-scrolling image carousel with dot
 * indicators. postCreate registers noticiaListener with CoreNoticias and onDestroy removes it.
 * Each delivery is posted onto the grid's UI thread, where it adds or refreshes the header and
 * swaps in a new NoticiasAdapter. ImagePagerAdapter fakes an endless carousel by reporting
 * Integer.MAX_VALUE pages and mapping each position back into the header list by modulo. A news
 * row either opens its link in a browser or, when it points at a chapter, loads the manga on a
 * worker thread and then starts the manga menu or the chapter reader.
 */
package com.dalmevan.manga_reader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.AutoScrollViewPager.AutoScrollViewPager;
import com.AutoScrollViewPager.RecyclingPagerAdapter;
import com.autowire.AndroidLayout;
import com.autowire.AndroidView;
import com.jalnenor.MActivity;
import com.jalnenor.MGridView;
import com.jalnenor.MTextView;
import com.jalnenor.Tools;
import com.bumptech.glide.Glide;
import com.dalmevan.manga_reader.masters.CoreCapitulo;
import com.dalmevan.manga_reader.masters.CoreManga;
import com.dalmevan.manga_reader.masters.CoreNoticias;
import com.dalmevan.manga_reader.masters.CoreSources;
import com.dalmevan.manga_reader.masters.MFragment;
import com.dalmevan.manga_reader.masters.Sistema;

import java.util.ArrayList;
import java.util.List;

@AndroidLayout(R.layout.frg_noticias)
public class frgNoticias extends MFragment {

	@AndroidView(R.id.list_datos_noticias)
	MGridView list;

	public static frgNoticias newInstance (){
		return new frgNoticias();
	}

	@Override
	protected void postCreate(Bundle savedInstanceState, ViewGroup container) {
		// Registration is paired with the removal in onDestroy, so deliveries stop reaching this
		// fragment once it is destroyed.
		CoreNoticias.addListener(noticiaListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CoreNoticias.removeListener(noticiaListener);
	}

	
	/**
	 * Left empty: the grid is only filled by noticiaListener when CoreNoticias delivers data.
	 */
	@Override
	public void UpdateList() {

	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The drawer is closed once the fragment is attached; the null check covers host
				// layouts that have no drawer_layout.
				DrawerLayout drawer = (DrawerLayout) ((MActivity)getActivity()).findViewById(R.id.drawer_layout);
				if (drawer != null)
					drawer.closeDrawer(getActivity().findViewById(R.id.navigation_drawer));


			}
		});

	}


	/**
	 * Stays null until the first delivery that carries headers, then holds the single header view
	 * that later deliveries reuse.
	 */
	View header;

	CoreNoticias.NoticiasListener noticiaListener = new CoreNoticias.NoticiasListener() {
		@Override
		public void onNoticiasArrived(final ArrayList<CoreNoticias.Cabecera> cabeceras, final ArrayList<CoreNoticias.Noticias> noticias) {
			// Posting to the grid moves all view work onto the UI thread; any exception inside,
			// including a null noticias list, is swallowed by the catch below.
			list.post(new Runnable() {
				@Override
				public void run() {
					try
					{
						// The header is added once, while the grid has no adapter: with a header,
						// MGridView.getAdapter cannot return the library's wrapper. Each later
						// delivery refills it (or hides it) and replaces the news.
						boolean conCabeceras = cabeceras != null && cabeceras.size() > 0;
						if (header == null && conCabeceras)
						{
							list.setAdapter(null);
							header = getActivity().getLayoutInflater().inflate(R.layout.ly_cabecera_noticias,null);
							list.addHeaderView(header);
						}
						if (header != null)
							header.setVisibility(conCabeceras ? View.VISIBLE : View.GONE);
						if  (conCabeceras)
						{
							AutoScrollViewPager cabecera = (AutoScrollViewPager)header.findViewById(R.id.pager_cabecera_noticias);
							// A new adapter is built for every delivery; pages change every 5000
							// ms, and the scroll animation is stretched by a factor of 10.
							final ImagePagerAdapter cabeceraAdapter = new ImagePagerAdapter(getActivity(),cabeceras);
							cabecera.setAdapter(cabeceraAdapter);
							cabecera.setInterval(5000);
							cabecera.setAutoScrollDurationFactor(10);
							// With only one header the pager stays still, because there is nothing
							// to rotate to.
							if (cabeceras.size()>1)
								cabecera.startAutoScroll();

							final LinearLayout ly_pager_imagenes_indicador = (LinearLayout) header.findViewById(R.id.pager_frg_visor_imagenes_indicador);

							// Dots are rebuilt from scratch so their count always matches the
							// current headers; the first is filled to match the pager's starting
							// page 0.
							ly_pager_imagenes_indicador.removeAllViews();
							for (int i = 0; i<cabeceras.size(); i++)
							{
								ImageView dot  = new ImageView(getActivity());
								dot.setLayoutParams(new LinearLayout.LayoutParams(Tools.OS.FromDP2PX(getActivity(), 12), Tools.OS.FromDP2PX(getActivity(), 12)));
								dot.setScaleType(ImageView.ScaleType.CENTER_CROP);
								if (i == 0)
									dot.setImageResource(R.drawable.checkbox_blank_circle);
								else
									dot.setImageResource(R.drawable.checkbox_blank_circle_outline);
								ly_pager_imagenes_indicador.addView(dot);
							}

							cabecera.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
								@Override
								public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

								}

								@Override
								public void onPageSelected(int position) {
									int size = cabeceras.size();
									// Pager positions run far past the list size, so they are
									// folded back: with 3 headers, position 7 lights dot 1.
									int pos = position % size;
									for (int y = 0; y < size; y++)
										if (pos == y)
											((ImageView) ly_pager_imagenes_indicador.getChildAt(y)).setImageResource(R.drawable.checkbox_blank_circle);
										else
											((ImageView) ly_pager_imagenes_indicador.getChildAt(y)).setImageResource(R.drawable.checkbox_blank_circle_outline);
								}

								@Override
								public void onPageScrollStateChanged(int state) {

								}
							});
						}
						// An empty news list keeps whatever adapter the grid already had rather
						// than clearing it.
						if (noticias.size() > 0)
						{
							NoticiasAdapter noticiasAdapter = new NoticiasAdapter(getActivity());
							noticiasAdapter.setItemsList(noticias);
							list.setAdapter(noticiasAdapter);
						}
					}catch (Exception ex){}

				}
			});
		}

		@Override
		public void onErrorReciving() {

		}
	};


	/**
	 * Binds each news item into a row_noticia view; a row is either a plain link or a chapter
	 * entry with view and read actions.
	 */
	public static class NoticiasAdapter extends Tools.OS.ItemsAdapter<CoreNoticias.Noticias> {

		public NoticiasAdapter(Context context) {
			super(context);
		}

		@Override
		protected View createView(CoreNoticias.Noticias item,final int pos, ViewGroup parent, LayoutInflater inflater) {
			return inflater.inflate(R.layout.row_noticia, null);
		}

		@Override
		protected void bindView(final CoreNoticias.Noticias item, final int pos, final View convertView) {
			
			
			MTextView lbl = (MTextView)Tools.ViewHolder.get(convertView,R.id.lbl_row_noticias_noticia_fecha);
			lbl.setText(item.fecha);
			
			lbl = (MTextView)Tools.ViewHolder.get(convertView,R.id.lbl_row_noticias_noticia_titulo);
			lbl.setText(item.titulo);
			

			lbl = (MTextView)Tools.ViewHolder.get(convertView,R.id.lbl_row_noticias_noticia_subtitulo);
			lbl.setText(item.subtitulo);
			

			ImageView imagen = (ImageView)Tools.ViewHolder.get(convertView,R.id.img_row_noticias_noticia);

			Application.getInstance().tryLoadImage(getContext(), imagen, item.image, false, R.drawable.no_pic_big, Sistema.avoidGlobalAnimation);

			final View btnLink = Tools.ViewHolder.get(convertView, R.id.btn_row_noticias_noticia_link);
			final View lyCapitulo = Tools.ViewHolder.get(convertView, R.id.ly_row_noticias_capitulo);
			View btnVer = Tools.ViewHolder.get(convertView, R.id.lbl_row_noticias_noticia_ver);
			final View btnLeer = Tools.ViewHolder.get(convertView, R.id.lbl_row_noticias_noticia_leer);

			// A capituloID above -1 marks a chapter entry. Rows are recycled, so both branches set
			// the visibility of both the link button and the chapter layout.
			if (item.capituloID> -1)
			{
				btnLink.setVisibility(View.GONE);
				lyCapitulo.setVisibility(View.VISIBLE);
				btnVer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// The button is disabled while loading to block repeated taps, and is
						// re-enabled on the UI thread once the worker finishes.
						v.setEnabled(false);
						final ProgressDialog progress = ProgressDialog.show(getContext(), item.titulo, "Loading manga, it can take a moment...", true);
						progress.setCancelable(false);
						progress.show();

						Thread mangaDown = new Thread()
						{
							@Override
							public void run() {

								// Runs on the worker thread; the loaded manga is stored as the
								// current manga before iuMenuManga is started with request code
								// 555.
								CoreManga manga = CoreManga.getMangaOnlineFromMangadata(item.mangaDataID, this);
								Application.getInstance().setMangaActual(manga);

								((MActivity)getContext()).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try
										{
											v.setEnabled(true);
											Intent intent =  new Intent(getContext(), iuMenuManga.class);
											((MActivity)getContext()).startActivityForResult(intent, 555);
											((MActivity)getContext()).overridePendingTransition(R.anim.slide_up_back, R.anim.slide_down_back);
										}catch (Exception ex){}
										try {
											progress.dismiss();
										}catch (Exception ex){};
									}
								});

							}
						};
						mangaDown.start();
					}
				});


				// Only the visibility depends on Sistema.stupidVariable; the click listener is
				// attached in both cases.
				if (Sistema.stupidVariable)
					btnLeer.setVisibility(View.GONE);
				btnLeer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						v.setEnabled(false);
						btnLink.setVisibility(View.GONE);
						final ProgressDialog progress = ProgressDialog.show(getContext(), item.titulo, "Loading chapter, it can take a moment...", true);
						progress.setCancelable(false);
						progress.show();

						Thread mangaDown = new Thread()
						{

							@Override
							public void run() {
								try
								{
									// The manga is loaded first, because the source and chapter
									// built below take its web address and ID.
									CoreManga manga = CoreManga.getMangaOnlineFromMangadata(item.mangaDataID,this);
									Application.getInstance().setMangaActual(manga);
									// The source and chapter are assembled from the news item's
									// own fields, so the reader can be opened straight away.
									CoreSources source = new  CoreSources();
									source.ID = item.sourceID;
									source.Name = item.sourceName;
									source.UltimoCapitulo = item.capitulo;
									source.mangaPadre = manga;
									source.Web = manga.web;
									source.Segura = item.sourceSegura;

									final CoreCapitulo capitulo =  new CoreCapitulo();
									// The chapter number arrives as text and is converted here.
									capitulo.capitulo = Sistema.parseFloat(item.capitulo);
									capitulo.source = source;
									capitulo.ID = item.capituloID;
									capitulo.IDManga = manga.ID;

									((MActivity)getContext()).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											v.setEnabled(true);
											try
											{
												progress.dismiss();
											}catch (Exception ex){}
											Intent i = new Intent(getContext(), iuMenuVisor.class);
											// The chapter object travels to iuMenuVisor as the
											// CHAPTER_OBJECT extra.
											i.putExtra("CHAPTER_OBJECT", capitulo);
											getContext().startActivity(i);
										}
									});

								}catch (Exception ex)
								{
									// On any failure the button is re-enabled and the dialog
									// dismissed, and no activity is started.
									ex.printStackTrace();
									((MActivity)getContext()).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											v.setEnabled(true);
											try
											{
												progress.dismiss();
											}catch (Exception ex){}
										}
									});
								}

							}
						};

						mangaDown.start();

					}
				});

			}
			else
			{
				// A plain link row hides the chapter actions and opens item.link with ACTION_VIEW.
				lyCapitulo.setVisibility(View.GONE);
				btnLink.setVisibility(View.VISIBLE);
				btnLink.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try{
							Intent i = new Intent(Intent.ACTION_VIEW);
							// The activity is started from the application context rather than an
							// Activity, which Android only allows with FLAG_ACTIVITY_NEW_TASK.
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.setData(Uri.parse(item.link));
							Application.getContext().startActivity(i);
						}catch (Exception ex){}
					}
				});
			}

			

		}
	}


	/**
	 * Supplies carousel pages for the header list; in infinite-loop mode, which the constructor
	 * turns on, each position wraps around the list.
	 */
	public static class ImagePagerAdapter extends RecyclingPagerAdapter {

		private Context context;
		private List<CoreNoticias.Cabecera> cabeceras;
		private int size;
		private boolean isInfiniteLoop;
		/**
		 * -1 is the marker for "not set", which makes getPageWidth fall back to the default width.
		 */
		float mWidth = -1;

		LayoutInflater li;


		public ImagePagerAdapter(Context context, List<CoreNoticias.Cabecera> cabeceras) {
			this.context = context;
			this.cabeceras = cabeceras;
			// The size is captured once, so later changes to the list do not affect the modulo. An
			// empty list would make getPosition divide by zero, but the fragment only builds this
			// adapter when there are headers.
			size = cabeceras.size();
			isInfiniteLoop = true;
			li =  LayoutInflater.from(context);
		}

		public ImagePagerAdapter setPageWidth(float width)
		{
			mWidth = width;
			return this;
		}

		@Override
		public int getCount() {
			// Infinite loop
			return isInfiniteLoop ? Integer.MAX_VALUE : cabeceras.size();
		}

		@Override
		public float getPageWidth(int position) {
			return mWidth != -1 ? mWidth : super.getPageWidth(position);
		}

		/**
		 * Maps a pager position onto an index of the list.
		 */
		private int getPosition(int position) {
			// For example, position 5 with 3 headers maps to index 2. When the loop is off,
			// positions are used unchanged.
			return isInfiniteLoop ? position % size : position;
		}

		@Override
		public View getView(int position, View view, ViewGroup container) {
			ViewHolder holder;
			// New views cache their child lookups in a ViewHolder tag, and recycled views reuse
			// it.
			if (view == null) {
				holder = new ViewHolder();
				view = li.inflate(R.layout.row_cabecera_noticia,null);
				holder.imageView = (ImageView) view.findViewById(R.id.img_row_cabecera_noticia);

				holder.lblTitulo =  (MTextView) view.findViewById(R.id.lbl_row_cabecera_noticia_titulo);

				holder.lblSubtitulo = (MTextView) view.findViewById(R.id.lbl_row_cabecera_noticia_subtitulo);

				holder.btnLeer = view.findViewById(R.id.btn_row_cabecera_leer);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			final CoreNoticias.Cabecera cabecera = cabeceras.get(getPosition(position));
			try
			{
				// Clearing first cancels any load still pending for a recycled view, so an older
				// header's image cannot land on this page; load errors are ignored.
				Glide.clear(holder.imageView);
				Glide.with(context).load(cabecera.image).into(holder.imageView);
			}catch (Exception ex){}

			holder.lblTitulo.setText(cabecera.titulo);
			holder.lblSubtitulo.setText(cabecera.subtitulo);
			holder.btnLeer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String url = cabecera.link;

					if ((!url.startsWith("http://")) && (!url.startsWith("https://"))) {

						url = "http://"+url;
					}
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Application.getContext().startActivity(browserIntent);
				}
			});

			return view;
		}

		private static class ViewHolder {
			ImageView imageView;
			MTextView lblTitulo;
			MTextView lblSubtitulo;
			View btnLeer;
		}

		public boolean isInfiniteLoop() {
			return isInfiniteLoop;
		}

		/**
		 * Returns this so the setting can be chained after construction, as setPageWidth also
		 * allows.
		 */
		public ImagePagerAdapter setInfiniteLoop(boolean isInfiniteLoop) {
			this.isInfiniteLoop = isInfiniteLoop;
			return this;
		}
	}
}
