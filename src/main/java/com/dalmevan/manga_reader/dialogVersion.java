/*
 * Dialog that shows the app's version name above a fixed list of change notes. showDialog removes
 * any fragment registered under the same empty tag, adds the transaction to the back stack and
 * shows this dialog under that tag. onCreateView inflates ly_version and fills both labels,
 * leaving postCreate empty.
 */
package com.dalmevan.manga_reader;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnenor.BaseDialogFragment;
import com.dalmevan.manga_reader.masters.Sistema;

public class dialogVersion extends BaseDialogFragment {
    static dialogVersion newInstance(){
        return new dialogVersion();
    }

    void showDialog(FragmentActivity c){
        FragmentTransaction ft = c.getSupportFragmentManager().beginTransaction();
        // The same tag is passed to show below, so a dialog left from an earlier call is removed
        // before the new one appears.
        Fragment prev = c.getSupportFragmentManager().findFragmentByTag("");
        if (prev != null) {
            ft.remove(prev);
        }
        // The back stack entry lets the back button pop this transaction.
        ft.addToBackStack(null);
        show(ft, "");
    }

    @Override
    protected void postCreate(Bundle savedInstanceState, final ViewGroup root) {

    }

    int contadorLongClick = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.ly_version, container, false);

        TextView lblVersion = (TextView)root.findViewById(R.id.version);
        lblVersion.setText(Sistema.getAppVersionName());

        TextView lblContent = (TextView)root.findViewById(R.id.version_content);

        // Built line by line, with each item ending in a newline, and set as one text block.
        String data = "";

        data += "- Fixed error with check memory count.\n";
        data += "- Fixed error on downloads.\n";
        data += "- Fiexed error on some devices below lolipop.\n";
        data += "- Fiexed installator.\n";
        data += "- Fiexed wrong link.\n";
        data += "- Fiexed last readed bugs for local mangas.\n";
        data += "- New visor.\n";
        data += "- Fixed some minor bugs.\n";

        lblContent.setText(data);

        return root;
    }
}
