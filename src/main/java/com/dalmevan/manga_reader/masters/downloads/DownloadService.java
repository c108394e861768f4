package com.dalmevan.manga_reader.masters.downloads;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.core.database.c_Cursor;
import com.dalmevan.manga_reader.Application;
import com.dalmevan.manga_reader.masters.CoreCapitulo;
import com.dalmevan.manga_reader.masters.CoreManga;
import com.dalmevan.manga_reader.masters.CoreSources;
import com.dalmevan.manga_reader.masters.Sistema;
import com.dalmevan.manga_reader.masters.database.c_ConexionesBD;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Downloads the chapters queued in table downloads, at most poolSize at a time, in ascending
 * orden. Extras: INICIAR true starts the queue, INICIAR false stops every running download (the
 * caller deletes the rows), CANCEL_DOWNLOAD (chapter id) cancels one chapter. Local broadcasts:
 * DOWNLOAD_STARTED when the queue changes, MANGAON_REFRESH_DATA_INTENT after each page and
 * DOWNLOAD_ENDED when a chapter is finished; the chapter rides in the extras "capitulo" and
 * "CapitulosDescargados".
 * The running downloads are kept per process, so a stop and restart of the service (a new
 * poolSize) does not start the same chapter twice.
 */
public class DownloadService extends Service {

	public static int poolSize = 3;

	/** Running downloads by chapter id. */
	private static final HashMap<Integer, Descarga> enCurso = new HashMap<Integer, Descarga>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.hasExtra("CANCEL_DOWNLOAD")) {
			cancelar(intent.getIntExtra("CANCEL_DOWNLOAD", -1));
		} else if (intent != null && !intent.getBooleanExtra("INICIAR", true)) {
			detenerTodas();
			return START_NOT_STICKY;
		}
		lanzarSiguientes();
		return START_NOT_STICKY;
	}

	private static synchronized void cancelar(int chapterid) {
		Descarga descarga = enCurso.get(chapterid);
		if (descarga != null) {
			descarga.detenida = true;
		}
		CoreCapitulo cap = new CoreCapitulo();
		cap.ID = chapterid;
		cap.updateState(DownloadObject.STATE.CANCELADO);
		enviar("DOWNLOAD_STARTED", null);
	}

	private static synchronized void detenerTodas() {
		for (Descarga descarga : enCurso.values()) {
			descarga.detenida = true;
		}
	}

	/** Starts queued rows (and rows left DESCARGANDO by a killed process) until poolSize run. */
	private static synchronized void lanzarSiguientes() {
		if (enCurso.size() < poolSize) {
			c_Cursor cursor = c_ConexionesBD.getInstance().ExecuteCursor(
					"select chapterid, mangaid, chapter, sourceid, title, image, sourcehost, sourcename, _ID, orden, state from downloads where state = ? or state = ? order by orden asc",
					new String[] { String.valueOf(DownloadObject.STATE.COLA.getValue()), String.valueOf(DownloadObject.STATE.DESCARGANDO.getValue()) });
			if (c_Cursor.moveToFirst(cursor)) {
				do {
					if (!enCurso.containsKey(cursor.getInt(0))) {
						CapitulosDescargados capitulo = new CapitulosDescargados();
						capitulo.chapterid = cursor.getInt(0);
						capitulo.mangaid = cursor.getInt(1);
						capitulo.capitulo = cursor.getFloat(2);
						capitulo.source = cursor.getInt(3);
						capitulo.titulo = cursor.getString(4);
						capitulo.imagen = cursor.getString(5);
						capitulo.sourceText = cursor.getString(7);
						capitulo._ID = cursor.getInt(8);
						capitulo.orden = cursor.getInt(9);
						capitulo.state = cursor.getShort(10);
						Descarga descarga = new Descarga(capitulo, cursor.getString(6));
						enCurso.put(capitulo.chapterid, descarga);
						descarga.start();
					}
				} while (enCurso.size() < poolSize && cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		if (enCurso.isEmpty()) {
			Application.getContext().stopService(new Intent(Application.getContext(), DownloadService.class));
		}
	}

	private static void terminada(Descarga descarga) {
		synchronized (DownloadService.class) {
			enCurso.remove(descarga.capitulo.chapterid);
		}
		lanzarSiguientes();
	}

	private static void enviar(String accion, CapitulosDescargados capitulo) {
		Intent intent = new Intent(accion);
		if (capitulo != null) {
			intent.putExtra("capitulo", capitulo);
			intent.putExtra("CapitulosDescargados", capitulo);
		}
		LocalBroadcastManager.getInstance(Application.getContext()).sendBroadcast(intent);
	}

	/** One chapter download on its own thread: CoreCapitulo does the fetching and packing. */
	private static class Descarga extends Thread {
		final CapitulosDescargados capitulo;
		final String sourcehost;
		volatile boolean detenida = false;

		Descarga(CapitulosDescargados capitulo, String sourcehost) {
			this.capitulo = capitulo;
			this.sourcehost = sourcehost;
		}

		@Override
		public void run() {
			try {
				CoreCapitulo cap = capitulo.createChapter();
				cap.source.Segura = sourcehost;
				cap.updateState(DownloadObject.STATE.DESCARGANDO);
				enviar("DOWNLOAD_STARTED", capitulo);
				DownloadObject.STATE estado = cap.start() ? DownloadObject.STATE.DESCARGANDO : DownloadObject.STATE.ERROR;
				while (estado == DownloadObject.STATE.DESCARGANDO && !detenida) {
					estado = cap.download();
					capitulo.progreso = cap.progress;
					capitulo.total = cap.total;
					enviar("MANGAON_REFRESH_DATA_INTENT", capitulo);
				}
				if (!detenida) {
					cap.updateState(estado);
					enviar(estado == DownloadObject.STATE.DESCARGADO ? "DOWNLOAD_ENDED" : "DOWNLOAD_STARTED", capitulo);
				}
			} catch (Exception e) {
				Sistema.c_ControlErrores.addToLog("Download error: " + e.toString());
			} finally {
				terminada(this);
			}
		}
	}

	/** A row of table downloads, as listed by frgDownloads and sent in the broadcasts. */
	public static class CapitulosDescargados implements Serializable {
		private static final long serialVersionUID = 1L;

		public String titulo;
		public float capitulo;
		public int source;
		public short state;
		public int mangaid;
		public int chapterid;
		public String sourceText;
		public String imagen;
		public int _ID;
		public int orden;
		public int progreso;
		public int total;
		public float porcentual;

		public CapitulosDescargados() {
		}

		/** The chapter to download or cancel, with its source and manga filled from the row. */
		public CoreCapitulo createChapter() {
			CoreCapitulo cap = new CoreCapitulo();
			cap.ID = chapterid;
			cap.IDManga = mangaid;
			cap.capitulo = capitulo;
			cap.source = new CoreSources();
			cap.source.ID = source;
			cap.source.Name = sourceText;
			cap.source.mangaPadre = new CoreManga();
			cap.source.mangaPadre.ID = mangaid;
			cap.source.mangaPadre.titulo = titulo;
			cap.source.mangaPadre.imagen = imagen;
			return cap;
		}

		/** Same chapter id, whether o is a CapitulosDescargados or a CoreCapitulo. */
		@Override
		public boolean equals(Object o) {
			if (o instanceof CapitulosDescargados) {
				return ((CapitulosDescargados) o).chapterid == chapterid;
			}
			if (o instanceof CoreCapitulo) {
				return Integer.valueOf(chapterid).equals(((CoreCapitulo) o).ID);
			}
			return false;
		}

		@Override
		public int hashCode() {
			return chapterid;
		}
	}
}
