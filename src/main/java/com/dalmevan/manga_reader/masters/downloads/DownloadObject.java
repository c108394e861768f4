package com.dalmevan.manga_reader.masters.downloads;

/**
 * Base of an item that DownloadService downloads (CoreCapitulo). The service calls start() once,
 * then download() once per page while it returns DESCARGANDO, then updateState() with the result.
 */
public abstract class DownloadObject {

	/** Download states; getValue() is the number kept in the state column of table downloads. */
	public static enum STATE {
		COLA(0), DESCARGANDO(1), DESCARGADO(2), ERROR(3), CANCELADO(4);

		private final int value;

		STATE(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/** Chapter id on the server, also downloads.chapterid. */
	public Integer ID = -1;
	public int progress;
	public int total;
	public boolean started;
	public boolean withError;
	public STATE state = STATE.COLA;

	public abstract boolean start();

	public abstract STATE download();

	public abstract boolean updateState(STATE state);
}
