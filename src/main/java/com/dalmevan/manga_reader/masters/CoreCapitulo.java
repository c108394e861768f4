/*
 * Represents one manga chapter that loads its page list and downloads its pages as a job for the
 * download service. getImages builds a worker thread that fills imagenes, either from the server
 * script or from a local folder or archive, and reports to one registered listener through
 * Application.mHandler. start() clears the target folder and loads the pages synchronously;
 * download() then needs started to be true and fetches one page per call into a ".dwnl" folder,
 * finishing the manga folder after the last page. StartDownload, StopDownload and updateState keep
 * the downloads table and DownloadService in step. The chapter also saves itself to a single file
 * through custom serialization.
 */
package com.dalmevan.manga_reader.masters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.jalnenor.MButton;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalmevan.manga_reader.Application;
import com.dalmevan.manga_reader.R;
import com.dalmevan.manga_reader.masters.database.c_ConexionesBD;
import com.dalmevan.manga_reader.masters.downloads.Compress;
import com.dalmevan.manga_reader.masters.downloads.Decompress;
import com.dalmevan.manga_reader.masters.downloads.DownloadObject;
import com.dalmevan.manga_reader.masters.downloads.DownloadService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoreCapitulo extends DownloadObject implements Serializable {

	public static final Short LEIDO = 1;
	public static final Short LEYENDO = 2;
	public static final Short LEER = 3;
	/**
	 * File name under Sistema.BD_PATH for serializar and deserializar; there is one slot, so each
	 * serializar replaces the chapter saved before.
	 */
	public static final String SERIALNAME = "tmp_cap";	
	private static final long serialVersionUID = 3243045007676362113L;

	public Integer IDManga = -1;
	public Integer IDMangaData = -1;
	public Integer idioma = -1;
	public String titulo = "";
	/**
	 * Filled by getImages; start() needs more than three entries, and download() reads it by the
	 * index progress.
	 */
	public ArrayList<corePagina> imagenes = new ArrayList<corePagina>(); 
	/**
	 * Set from the server's TOTAL column, or from the count of files in the local branch.
	 */
	public Integer numImagenes = -1;
	public Float capitulo = -1f;
	public String stCapitulo = "";	
	public CoreSources source = null; 
	/**
	 * Local file or folder; it may end in a "(... MB)" suffix, which getImages removes only for
	 * its extension check.
	 */
	public String RutaLocal = "";
	public String Web = "";
	public Short estado = -1;
	public int icon = R.drawable.read;
	public Bitmap bmp_portada = null;
	/**
	 * The current page-loading thread; getImages hands back this one while it is alive, so only
	 * one load runs per chapter.
	 */
	private MThread tImagenes;	
	/**
	 * A single listener slot; registering a second listener replaces the first.
	 */
	private ImagenesNotification _ImagenesNotification;	
	ImageLoader imageLoader = ImageLoader.getInstance();	
	
	public MButton.OnClickListener OnClickDownload = new MButton.OnClickListener() {
		@Override
		public void onClick(View v, int posicion, String BindingContext,String Binding) {
			StartDownload();
		}
	};
	
	public MButton.OnClickListener OnClickStopDownload = new MButton.OnClickListener() {
		@Override
		public void onClick(View v, int posicion, String BindingContext,String Binding) {
			StopDownload();
		}
	};
	
	/**
	 * Reset to zero by updateState when the download finishes or is cancelled.
	 */
	public float porcentual = 0f;

	public CoreCapitulo() {
		if (Sistema.stupidVariable){
			OnClickDownload = null;
		}
	}
	
	/**
	 * If pages are already loaded, the new listener gets onImagenesRecived at once on the caller's
	 * thread, not posted like the call* methods.
	 */
	public void addImagenesNotification(ImagenesNotification notificacion) {
		_ImagenesNotification = notificacion;
		if (imagenes.size() > 0 && _ImagenesNotification != null) {
			_ImagenesNotification.onImagenesRecived(this);
		}
	}

	/**
	 * Clears whatever listener is registered, whatever the argument is.
	 */
	public void removeImagenesNotification(ImagenesNotification notificacion) {
		_ImagenesNotification = null;
	}

	/**
	 * Posts to Application.mHandler so the listener runs on that handler's thread; the null check
	 * runs at post time, so a listener removed before the Runnable runs throws inside the try and
	 * is ignored.
	 */
	public void callImagenesRecived(final CoreCapitulo source) {
		if (_ImagenesNotification != null) {
			Application.mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						_ImagenesNotification.onImagenesRecived(source);
					} catch (Exception e) {
					}
				}
			});
		}
	}
	
	public void callImagenesStarted(final CoreCapitulo source) {
		if (_ImagenesNotification != null) {
			Application.mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						_ImagenesNotification.onImagenesStarted(source);
					} catch (Exception e) {
					}	
				}
			});
		}
	}

	public void callImagenesCancelled(final CoreCapitulo source) {
		try {
			if (_ImagenesNotification != null) {
				Application.mHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							_ImagenesNotification.onImagenesCancelled(source);
						} catch (Exception e) {
						}
					}
				});
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Builds the same request as getImages as a GET URL with debug=DEBUG, leaving out the forzado
	 * flag.
	 */
	public String getImagesPHPForDebug(){
		return  Sistema.source + "app_getImages.php?id="
				+ this.ID.toString() + "&mangaid=" + this.IDManga.toString()
				+ "&numcapitulo=" + this.capitulo.toString() + "&debug=DEBUG";
	}

	public MThread getImages(boolean asynck){
		return getImages(asynck,false);
	}
	
	/**
	 * Synchronized so that two callers cannot each start a loader. With asynck false, run()
	 * executes on the caller's thread, so imagenes is filled when this returns; the listener
	 * callbacks are still posted.
	 */
	public synchronized MThread getImages(boolean asynck, final boolean forzado) {
		if (tImagenes == null || !tImagenes.isAlive()) {
			
			final CoreCapitulo cap = this;
			
			tImagenes = new MThread(this){
				@Override
				public void run() {
					ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
					final ArrayList<corePagina> result = new ArrayList<corePagina>();
					try {
						// Loads the parent manga only on first need; its local flag picks the
						// server branch or the file branch.
						if(cap.source.mangaPadre==null){
							cap.source.mangaPadre = CoreManga.getMangaOnline(cap.IDManga, this);
						}
						if(!cap.source.mangaPadre.local){
							final CoreCapitulo source = (CoreCapitulo)data;
							callImagenesStarted(source); 
							if (!isInterrupted()) {
							
								parametros.add(new BasicNameValuePair("id", source.ID
										.toString()));
								parametros.add(new BasicNameValuePair("mangaid",
										source.IDManga.toString()));
								parametros.add(new BasicNameValuePair("numcapitulo",
										source.capitulo.toString()));	
								// Sent as "TRUE" or "FALSE".
								parametros.add(new BasicNameValuePair("forzado",
										String.valueOf(forzado).toUpperCase()));
								
								
								Post post = new Post();							
								
								String php =  Sistema.source + "app_getImages.php";			
								JsonArray datos = null;
								int intentos = 0;
								
								// Retries while the reply is null or empty. intentos reaches 4 on
								// the fourth request and breaks, so there are at most four
								// requests, and datos may still be null or empty afterwards.
								while (datos == null || datos.size()==0) {
									datos = post.getServerData( parametros, php);
									intentos++;
									if(intentos > 3){
										Sistema.c_ControlErrores.addToLog("Se ha intentado obtener el numero maximo de imagenes");
										break;
									}
								}	
								Sistema.tryStartDebug(post, "app_getImages.txt");
								
								// A null reply skips the loop and still ends in onImagenesRecived,
								// with an empty page list.
								if (datos != null) {
									if (!isInterrupted()) {
										int size = datos.size();
										int cantidad = 0;
										JsonObject json_data;
										for (int i = 0; i < size; i++) {
											if (!isInterrupted()) {
												json_data =  datos.get(i)
														.getAsJsonObject();
												
												corePagina pagina = new corePagina();
												pagina.url = json_data.get("URL")
														.getAsString();
												
												if(!pagina.url.toLowerCase().startsWith("http://") && !pagina.url.toLowerCase().startsWith("https://")){
													pagina.url = "http://"+pagina.url;
												}
												
												// The page number is the count of pages kept so far,
												// so a duplicate (by corePagina.equals) that is
												// dropped leaves no gap.
												pagina.page = cantidad;
		
												// Overwritten on every row, so the TOTAL of the last
												// row wins.
												source.numImagenes = json_data.get("TOTAL").getAsInt();
		
												if (!result.contains(pagina)) {
													result.add(pagina);
													cantidad++;
												}
		
											} else {
												callImagenesCancelled(source);
												return;
											}
										} 
										if (isInterrupted()) {
											callImagenesCancelled(source);
											return;
										}
									} else {
										callImagenesCancelled(source);
										return;
									}
								} 
								// Both fields are set here; the local branch sets only
								// source.imagenes.
								source.imagenes = result;	
								imagenes = result;
								callImagenesRecived(source);
							} else {
								callImagenesCancelled(source);
							}
						}else{
							final CoreCapitulo source = (CoreCapitulo)data;
							callImagenesStarted(source); 
							if (!isInterrupted()) {
								// Only for the extension test: "/SD/CAP 5.CBZ (12 MB)" is cut at
								// the last "(" to "/SD/CAP 5.CBZ", which ends in CBZ.
								String name = source.RutaLocal.toUpperCase();
								if(name.contains("MB)"))
									name = name.substring(0, name.lastIndexOf("(")).trim();
								
								File root = new File(source.RutaLocal);
								// Archives are unpacked next to themselves: "/sd/c5.cbz" goes to
								// "/sd/c5_temp/". The index>0 check keeps a path with no dot
								// whole.
								if (name.endsWith("ZIP") || name.endsWith("CBR") || name.endsWith("CBZ")){
									String direccion = root.getAbsolutePath();
									String direccionTO = direccion;
									int index = direccionTO.lastIndexOf(".");
									if(index>0){
										direccionTO = direccionTO.substring(0, index);  
									}
									direccionTO = direccionTO+"_temp/";

									new Decompress(direccion, direccionTO).unzip();
									root = new File(direccionTO);
									try{
										// The marker file is skipped by the listing below, so it
										// never becomes a page.
										new File(root.getAbsolutePath()+"/.nomedia").createNewFile();
									}catch(Exception e){}
								}
								
								ArrayList<File> imagenes = new ArrayList<File>();							 
								 

							    // Only plain files count as pages; subfolders are ignored.
							    for (File c : root.listFiles())
							    	if (c.isFile() && !c.getName().equalsIgnoreCase(".nomedia"))
							            imagenes.add(new File(c.getAbsolutePath()));
							    
							    int cantidad = 0;
							    File[] ficheros = imagenes.toArray(new File[0]);
							    // Pages are numbered in AlphanumComparator order, not in the order
							    // listFiles returns.
							    Arrays.sort(ficheros, new AlphanumComparator());
							    for (File image:ficheros) {
							    	corePagina pagina = new corePagina();
							    	pagina.url = "file:"+image.getAbsolutePath();							    	
							    	pagina.page = cantidad;
							    	// Set before the duplicate check, so it reaches the index of
							    	// the last file plus one.
							    	source.numImagenes = cantidad + 1;
									if (!result.contains(pagina)) {
										result.add(pagina);
										cantidad++;
									} 
							    }

								 
								if (isInterrupted()) {
									callImagenesCancelled(source);
									return;
								}
								
								source.imagenes = result;	
								callImagenesRecived(source);
							} else {
								callImagenesCancelled(source);
							}
						}
					} catch(Exception e){
						// A missing local folder or source ends the load as cancelled.
						callImagenesCancelled(cap);
					}
				}
			};
	
			if(asynck){
				tImagenes.start();			
			}else{
				tImagenes.run();
			}
			return tImagenes;
		} else {
			return tImagenes;
		}
	}

	/**
	 * The bookmark methods all pass this chapter to coreMarcador.
	 */
	public void marcar(Integer pagina, Integer paginas, boolean online) {
		coreMarcador.marcar(this, pagina, paginas, online);
	}

	public void eliminarMarcador() {
		coreMarcador.eliminar(this);
	}

	public boolean isMarcado() {
		return coreMarcador.isMarcado(this);
	}

	public int getPage() {
		return coreMarcador.getPage(this);
	}

	@Override
	public String toString() {
		// The chapter number as a Float string, e.g. 12.5f gives "12.5".
		return capitulo.toString();
	}

	/**
	 * Matches another chapter on ID, IDManga, IDMangaData and the number, and compares sources
	 * only when both are set. A failed cast falls through to DownloadService.CapitulosDescargados
	 * (by chapterid) and then to Integer (by chapter number); null gives false.
	 */
	@Override
	public boolean equals(Object o) {
		boolean res = false;
		try {
			CoreCapitulo objeto = (CoreCapitulo) o;
			if (objeto != null && this.ID.equals(objeto.ID)&& this.IDManga.equals(objeto.IDManga)&& this.IDMangaData.equals(objeto.IDMangaData)&& this.capitulo.equals(objeto.capitulo)) {
				if(objeto.source!=null && this.source!=null){
					res = this.source.equals(objeto.source);
				}else{
					res = true;
				}
			}
		} catch (Exception e1) {
			try{
				DownloadService.CapitulosDescargados objeto = (DownloadService.CapitulosDescargados) o;
				res = objeto.chapterid == this.ID;				
			}catch(Exception e){
				try{
					int cap = (Integer) o;
					res = cap == this.capitulo;
				}catch(Exception e2){}
			}
		}
		return res;
	}

	/**
	 * Must read fields in exactly the order writeObject writes them. No constructor or field
	 * initializer of this class runs here, so the listeners, imageLoader, tImagenes, bmp_portada
	 * and porcentual keep default values such as null or 0.
	 */
	private void readObject(java.io.ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		ID = in.readInt();
		IDManga = in.readInt();
		IDMangaData = in.readInt();
		idioma = in.readInt();
		titulo = (String) in.readObject();
		try {
			// A page list or source that cannot be read becomes empty or null rather than failing
			// the whole read.
			imagenes = (ArrayList<corePagina>) in.readObject();
		} catch (Exception e) {
			imagenes = new ArrayList<corePagina>();
		}
		numImagenes = in.readInt();
		capitulo = in.readFloat();
		stCapitulo = (String) in.readObject();
		
		try {
			source = (CoreSources) in.readObject();
		} catch (Exception e) {
			source = null;
		}
		
		RutaLocal = (String) in.readObject();
		Web = (String) in.readObject();	
		estado = in.readShort();
		icon = in.readInt();
	}

	/**
	 * writeInt and writeShort unbox the wrapper fields, so a null Integer, Float or Short field
	 * throws NullPointerException.
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		out.writeInt(ID);
		out.writeInt(IDManga);
		out.writeInt(IDMangaData);
		out.writeInt(idioma);
		out.writeObject(titulo);
		out.writeObject(imagenes);
		out.writeInt(numImagenes);
		out.writeFloat(capitulo);
		out.writeObject(stCapitulo);
		out.writeObject(source);
		out.writeObject(RutaLocal);
		out.writeObject(Web);
		out.writeShort(estado);
		out.writeInt(icon);
	}
	
	public boolean eliminar() {
		// Deletes the RutaLocal path through Sistema.deleteDirectory.
		return Sistema.deleteDirectory((new File(RutaLocal)));
	}
	
	public void StopDownload(){
		// DownloadService gets the chapter ID under CANCEL_DOWNLOAD.
		Intent myIntent = new Intent(Application.getContext(),DownloadService.class);
    	myIntent.putExtra("CANCEL_DOWNLOAD", ID); 
    	myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	Application.getContext().startService(myIntent);
	}
	
	// Resolves a path and makes sure it lies inside the given base folder
	private static File rutaDentroDe(String base, String ruta) throws IOException {
		// Canonical forms resolve ".." and symbolic links before the comparison; a null base is
		// read as "".
		File dir = new File(base == null ? "" : base).getCanonicalFile();
		File destino = new File(ruta).getCanonicalFile();
		// The trailing separator stops "/x/mangas2/a" from matching base "/x/mangas", and it also
		// rejects a path equal to the base itself.
		String prefijo = dir.getPath().endsWith(File.separator) ? dir.getPath() : dir.getPath() + File.separator;
		if (!destino.getPath().startsWith(prefijo)) {
			throw new IOException("Path outside of manga folder: " + ruta);
		}
		return destino;
	}
	
	// Escapes single quotes for use inside an SQL string literal
	private static String escapeSql(String valor){
		// Doubles quotes, e.g. "O'Brien" gives "O''Brien"; a null value stays null and ends up in
		// the SQL as 'null'.
		return valor == null ? null : valor.replace("'", "''");
	}
	
	public void StartDownload(){
		// A null state means the chapter has no row in downloads.
		String state = c_ConexionesBD.getInstance().ExecuteEscalar("SELECT state FROM downloads WHERE chapterid="+ID+" ");
		
		int estado = Sistema.parseInt(state);
		// Queues only when there is no row or the row is finished or failed; rows already queued
		// or in progress are left alone.
		if(estado==STATE.DESCARGADO.getValue() || 
		   estado==STATE.ERROR.getValue() || 
		   state==null){
			
			// Puts the chapter after the highest orden, at the end of the queue.
			int numero = Sistema.parseInt(c_ConexionesBD.getInstance().ExecuteEscalar("Select max(orden) from downloads")) + 1;
			// The cover URL is cut to its first 200 characters, e.g. a 250-character URL keeps
			// 0..199.
			c_ConexionesBD.getInstance().ExecuteNonQuery("INSERT INTO DOWNLOADS (sourceid, mangaid, chapter, state, title, image, chapterid, orden, sourcehost, sourcename) " +
					"VALUES( "+source.ID+
					","+source.mangaPadre.ID+
					","+capitulo+
					","+STATE.COLA.getValue()+
					", '"+escapeSql(source.mangaPadre.titulo)+"'"+
					", '"+escapeSql(source.mangaPadre.imagen.substring(0,source.mangaPadre.imagen.length()<=200?source.mangaPadre.imagen.length():200))+"'"+
					", "+ID+
					", "+numero+
					", '"+escapeSql(source.Segura)+"'"+
					", '"+escapeSql(source.Name)+"'"+
					" ) "
		    );		
	    	
			// INICIAR asks the service to process the queue.
			Intent myIntent = new Intent(Application.getContext(),DownloadService.class);
	    	myIntent.putExtra("INICIAR", true); 
	    	myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	Application.getContext().startService(myIntent);
		}
	}

	@Override
	public boolean start() {
		try {
			Log.v("Download","Downloading start : "+capitulo);
			String AuxImageRuta =  Sistema.rutaMangas+source.mangaPadre.titulo.replace(" ", "_")+"/"+capitulo.toString();
			Sistema.deleteDirectory(rutaDentroDe(Sistema.rutaMangas, AuxImageRuta));
			getImages(false);
			
			// Accepts only chapters with more than three pages, so three or fewer fail the start.
			if(imagenes!=null && imagenes.size()>3){
				total = imagenes.size();
				progress = 0;
				started = true;
				return true;
			}else{
				return false;
			}
		}catch(Exception e){
			return false;			
		}
	}
	
	@Override
	public STATE download() {
		if(!started){
			Log.e("DOWNLOAD_SERVICE_CTM",new Exception("Download Object not started").toString());
			state = STATE.ERROR;
		}else{		 
			try { 
				state = STATE.DESCARGANDO; 
				
				String AuxImageRuta =  Sistema.rutaMangas+"/"+source.mangaPadre.titulo.replace(" ", "_")+"/"+capitulo.toString()+".dwnl";
				File dirDestino = rutaDentroDe(Sistema.rutaMangas, AuxImageRuta); 
				if(!dirDestino.exists()){
					dirDestino.mkdirs(); 
				}
				
				// The page file is named from progress through Sistema.Rellena, so files follow
				// page order.
				File destino = new File(dirDestino,Sistema.Rellena(String.valueOf(progress),"0","I",2)+".jpg");
				
				try {
					// Each request carries source.Segura as Referer.
					LazyHeaders myheaders = new LazyHeaders.Builder().addHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.13 (KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13")
							  .addHeader("Referer", source.Segura)
							  .build();
					
					GlideUrl url = new GlideUrl(imagenes.get(progress).url,myheaders);
					FutureTarget<File> future = Glide.with(Application.getContext())
					  .load(url)				  
					  .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
					// Blocks until Glide has the original file in its cache, then copies it to the
					// chapter folder.
					File cacheFile = future.get(); 					
					Sistema.copy(cacheFile,destino);			
					
				} catch (Exception e) {
					// A failed page only sets withError; progress still moves on, so a chapter can
					// finish with pages missing.
					withError = true;
				}
				
				progress++;
				
				// After the last page the working folder is finished and the manga folder's shared
				// files are added.
				if(progress==total){
					state = STATE.DESCARGADO;	
					Log.v("Download","Downloading ending : "+capitulo);
					
					try{  
						 // Reloads the parent manga so the paths and metadata below are fresh.
						 source.mangaPadre = CoreManga.getMangaOnline(source.mangaPadre.ID, null);
						 String root =  source.mangaPadre.getLocalPath();
						 String stPath = root+capitulo+".dwnl";
						 source.mangaPadre.web = root;
											 
						 // Zips the pages into "<chapter>.<zipDescarga>" and removes the folder,
						 // or with "NONE" renames the folder to the plain chapter number.
						 if(!Sistema.zipDescarga.equals("NONE")){
							 //ZIPEAR CAPITULO
							 String aux = root+capitulo+"."+Sistema.zipDescarga;
							 new File(aux).delete();				
							 File[] paginas = new File(stPath).listFiles();
							 String[] files = new String[paginas.length];
							 for(int i=0;i<paginas.length;i++)
								 files[i] = paginas[i].getAbsolutePath();
							 
							 new Compress(files, aux).zip();
							 Sistema.deleteDirectory(new File(stPath));				 
						 }else{
							 new File(stPath).renameTo(new File(root+capitulo)); 
						 }
						 
						 //TOP
						 File top = new File(root+"top.jpg");
						 if(!top.exists()){	
							 try {
								LazyHeaders myheaders = new LazyHeaders.Builder().addHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.13 (KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13")
										  .addHeader("Referer", source.Segura)
										  .build();
								GlideUrl url = new GlideUrl(source.mangaPadre.imagen,myheaders);									
								File cacheFile = Glide.with(Application.getContext())
								  .load(url)	
								  .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
								  .get(); 
								
								Sistema.copy(cacheFile,top);																
							} catch (Exception e) {}
						 }				
						 
						 // Made with mkdirs, so the marker is a directory.
						 File noimage = new File(root+".nomedia");
						 if(!noimage.exists()){			
							 noimage.mkdirs();
						 }
						 
						 //cabecera	
						 File header1 = new File(root+"header1.jpg");
						 // The cover and header files are fetched only when missing, so they are
						 // shared by every chapter of the manga.
						 if(!header1.exists()){
							 Sistema.descargarArchivo(source.mangaPadre.cabecera1, header1.getAbsolutePath());
						 }
						 
						 //SINOPSIS ESTILOS
						 if (source.mangaPadre.Sinopsis == null || source.mangaPadre.Sinopsis.equals("")) {
							 source.mangaPadre.Sinopsis = source.mangaPadre.getSinopsis(Sistema.idioma, null);			
						 }							
						 
						 // Written only once per manga folder; later chapters leave it as it is.
						 File info = new File(root+"info.txt");
						 if(!info.exists()){
							 // Turns the comma list into a trimmed array of the names that
							 // getMangaLocal reads: "Action, Slice of Life" becomes
							 // ["Action","Slice_of_Life"].
							 JSONArray array = new JSONArray();
							 String dato = source.mangaPadre.getListaEstilos("en");
							 String[] estilos = dato.split(",");
							 for(String estilo : estilos){
								 array.put(estilo.trim().replace(' ', '_').replace('-', '_'));
							 }						 
							 
							 // Produces {"manga":{"title",...,"estilos":[...]}}, using file names
							 // only for top and header1.
							 JSONObject manga = new JSONObject();
							 JSONObject datos = new JSONObject();
							 try{
								 datos.put("title", source.mangaPadre.titulo);
								 datos.put("author", source.mangaPadre.autor);
								 datos.put("year", source.mangaPadre.fecha);				
								 datos.put("sinopse", source.mangaPadre.Sinopsis);
								 datos.put("top", top.getName());
								 datos.put("header1", header1.getName());
								 datos.put("estilos", array);
								 manga.put("manga", datos);
							 }catch(Exception e){}
							 try {
								if (info.createNewFile()) {
									 FileOutputStream fOut = new FileOutputStream(info);
									 OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
									 myOutWriter.append(manga.toString());
									 myOutWriter.close();
									 fOut.close();
								 }
							} catch (Exception e) {}
						 }						 
					}catch(Exception e){}
				} 
			} catch (Exception e) {				
				// An error around the page fetch returns ERROR without storing it in state.
				Log.e("DOWNLOAD_SERVICE_CTM",e.toString());
				return STATE.ERROR;
			}
		}
		return state;
	}

	@Override
	public boolean updateState(DownloadObject.STATE state ) {
		boolean result = true;
		this.state = state;
		if(state == STATE.DESCARGADO || state == STATE.CANCELADO){
			progress = 0;
			total = 0;
			porcentual = 0f;
			if(!(c_ConexionesBD.getInstance().ExecuteNonQuery("DELETE FROM DOWNLOADS WHERE chapterid="+ID)> 0)){
				result = false;
			}
		}else{
			if(!(c_ConexionesBD.getInstance().ExecuteNonQuery("UPDATE DOWNLOADS SET state ="+state.getValue()+" WHERE chapterid="+ID)> 0)){
				result = false;
			}
		}
		
		return result;
	}     


	public boolean serializar() {
		boolean correct = false;
		try {
			// Any IOException, including one for a field that cannot be serialized, leaves correct
			// false.
			FileOutputStream fileOut = new FileOutputStream(Sistema.BD_PATH+ SERIALNAME);
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			out.writeObject(this);
			out.close();
			fileOut.close();
			// Success is judged by the file existing afterwards.
			correct = new File(Sistema.BD_PATH+ SERIALNAME).exists();
		} catch (IOException e) {}
		return correct;
	}

	/**
	 * A missing file or any read or cast failure gives null.
	 */
	public static CoreCapitulo deserializar() {
		CoreCapitulo capitulo;
		try {
			FileInputStream fileIn = new FileInputStream(Sistema.BD_PATH
					+ SERIALNAME);
			ObjectInputStream in = new ObjectInputStream(fileIn);
			capitulo = (CoreCapitulo) in.readObject();
			in.close();
			fileIn.close();

		} catch (Exception e) {
			capitulo = null;
		}
		return capitulo;
	}
	
	public void OpenInBrowser(){ 	 
		try{
			Intent i = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK is needed because the application context is not an Activity; failures such
			// as no browser are ignored.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setData(Uri.parse(Web));	
			Application.getContext().startActivity(i);        
		}catch(Exception e){}  
	}

	public void OpenInBrowser(Activity act, int resultCode){ 	 
		try{
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(Web));
			// Lets the caller's Activity get resultCode back when the browser returns.
			act.startActivityForResult(i, resultCode);
		}catch(Exception e){}  
	}

	/**
	 * The call* methods deliver these through Application.mHandler; only addImagenesNotification
	 * calls onImagenesRecived directly.
	 */
	public interface ImagenesNotification {
		public void onImagenesRecived(CoreCapitulo capitulo);
		public void onImagenesStarted(CoreCapitulo capitulo);
		public void onImagenesCancelled(CoreCapitulo capitulo);
	}
	
}
