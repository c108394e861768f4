/*
 * Callback interface for a folder browser: unreadable folders and clicked files.
 */
package com.dalmevan.manga_reader.folder;

import java.io.File;

public interface IFolderItemListener
{
	void OnCannotFileRead(File file);
	void OnFileClicked(File file);
}
