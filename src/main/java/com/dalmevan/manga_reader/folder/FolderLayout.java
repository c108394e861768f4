package com.dalmevan.manga_reader.folder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmevan.manga_reader.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lists the folders and files of a folder: tapping a folder opens it, tapping a file reports it.
 * Each folder opened is kept as "last" in the prefs "sqliteQA_find". With soloSQLITE only folders
 * and SQLite database files are listed.
 */
public class FolderLayout extends LinearLayout implements AdapterView.OnItemClickListener {

    public boolean soloSQLITE = false;
    public String currentPath = "/";

    private IFolderItemListener folderListener;
    private final ArrayList<File> entries = new ArrayList<File>();
    private TextView lblPath;
    private ListView list;

    public FolderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.folderview, this, true);
        lblPath = (TextView) findViewById(R.id.lbl_folderview_path);
        list = (ListView) findViewById(R.id.list_folderview);
        list.setOnItemClickListener(this);
    }

    public void setIFolderItemListener(IFolderItemListener folderItemListener) {
        this.folderListener = folderItemListener;
    }

    public void setDir(String dirPath) {
        File dir = new File(dirPath);
        File[] files = dir.listFiles();
        if (files == null) {
            if (folderListener != null)
                folderListener.OnCannotFileRead(dir);
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory())
                    return a.isDirectory() ? -1 : 1;
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        currentPath = dir.getAbsolutePath();
        getContext().getSharedPreferences("sqliteQA_find", Context.MODE_PRIVATE).edit().putString("last", currentPath).commit();
        entries.clear();
        ArrayList<String> names = new ArrayList<String>();
        for (File file : files) {
            if (file.isDirectory()) {
                entries.add(file);
                names.add(file.getName() + "/");
            } else if (!soloSQLITE || isSQLite(file)) {
                entries.add(file);
                names.add(file.getName());
            }
        }
        lblPath.setText(currentPath);
        list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = entries.get(position);
        if (file.isDirectory()) {
            setDir(file.getAbsolutePath());
        } else if (folderListener != null) {
            folderListener.OnFileClicked(file);
        }
    }

    /** A SQLite database file starts with the 16 bytes "SQLite format 3\0". */
    private static boolean isSQLite(File file) {
        byte[] header = new byte[16];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int read = 0;
            while (read < header.length) {
                int n = in.read(header, read, header.length - read);
                if (n < 0)
                    return false;
                read += n;
            }
            return new String(header, "US-ASCII").equals("SQLite format 3\u0000");
        } catch (Exception ex) {
            return false;
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception ignore) {
            }
        }
    }
}
