/*
 * Lets the user pick a folder or file and returns its absolute path to the calling activity as the
 * FOLDER_RESULT extra. The FolderLayout starts at the path stored under "last" in the
 * sqliteQA_find preferences and reports back through this activity, which it holds as its item
 * listener. The accept button returns the layout's current path. A file click returns that file's
 * path. Back climbs one folder at a time and closes the activity at the root.
 */
package com.dalmevan.manga_reader.folder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.dalmevan.manga_reader.R;

import java.io.File;

public class SampleFolderActivity extends Activity implements IFolderItemListener
{
	FolderLayout localFolders;

	public static final String SOLOSQLITE="SOLOSQLITE";
	public static final String FOLDER_RESULT="FOLDER_RESULT";
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folders);
		
		
		localFolders = (FolderLayout) findViewById(R.id.localfolders);
		// The layout's flag changes only when the caller sent the extra, so otherwise it keeps its
		// own default.
		if (getIntent()!= null &&  getIntent().hasExtra(SOLOSQLITE))
			localFolders.soloSQLITE = getIntent().getBooleanExtra(SOLOSQLITE,false);
		
		localFolders.setIFolderItemListener(this);
		SharedPreferences settings = getSharedPreferences(
				"sqliteQA_find", MODE_PRIVATE);
		// Falls back to the external storage root when no "last" path has been saved.
		String origen = settings.getString(
				"last", Environment
						.getExternalStorageDirectory().getAbsolutePath());
		localFolders.setDir(origen);
		Button btnSeleccionar = (Button) findViewById(R.id.btn_folder_aceptar);
		btnSeleccionar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.putExtra(FOLDER_RESULT, localFolders.currentPath);

				setResult(RESULT_OK, i);
				finish();
			}
		});
		Button btnCancelar = (Button) findViewById(R.id.btn_folder_cancelar);
		btnCancelar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

	}

	@Override
	public void OnCannotFileRead(File file) {
		// OK only closes the dialog, and the browser stays on the folder it was showing.
		new AlertDialog.Builder(this)
				.setIcon(R.mipmap.ic_launcher)
				.setTitle(
						"[" + file.getName()
								+ "] folder can't be read!")
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).show();
	}

	@Override
	public void OnFileClicked(File file) {
		Intent i = new Intent();
		i.putExtra(FOLDER_RESULT, file.getAbsoluteFile().toString());
		setResult(RESULT_OK, i);
		finish();

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back navigates to the parent folder, or closes at the root
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(localFolders.currentPath.equals("/")){
				finish();
			}else{
				// Drops the last path segment, so "/sdcard/Manga" gives "/sdcard". "/sdcard" gives
				// "", which is then turned into "/".
				String dir = localFolders.currentPath.substring(0,localFolders.currentPath.lastIndexOf("/"));
				if(dir.equals(""))
					dir="/";
				localFolders.setDir(dir);
			}
			// Returning true stops the default Back handling from closing the activity while a
			// parent folder is being shown.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
