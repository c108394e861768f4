/*
 * Shows a titled list dialog whose adapter lives in a static field. setAdapter must be called
 * before the dialog is shown, because postCreate binds the title from the arguments and that
 * adapter to the list, or closes the dialog at once when none is set. dismiss clears the static
 * adapter, so each show needs a fresh setAdapter call.
 */
package com;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import com.autowire.AndroidLayout;
import com.autowire.AndroidView;
import com.jalnenor.BaseDialogFragment;
import com.jalnenor.MTextView;
import com.jalnenor.Tools;
import com.dalmevan.manga_reader.R;

@AndroidLayout(R.layout.dialog_list)
public class DialogList extends BaseDialogFragment{

    /**
     * Static, so it is shared by every DialogList: a second setAdapter call replaces the adapter
     * for any dialog not yet created.
     */
    static Tools.OS.ItemsAdapter adapter = null;

    public static DialogList newInstance(String title){
        Bundle args = new Bundle();
        args.putString("title", title);
        DialogList fragment = new DialogList();
        fragment.setArguments(args);
        return fragment;
    }

    public DialogList setAdapter(Tools.OS.ItemsAdapter adapter) {
        DialogList.adapter = adapter;
        return this;
    }

    @AndroidView(R.id.lbl_dialog_list_title)
    MTextView lblTitulo;

    @AndroidView(R.id.list_dialog_list)
    ListView lista;

    @Override
    protected void postCreate(Bundle savedInstanceState, ViewGroup root){
        // Null when setAdapter was never called or an earlier dismiss already cleared it, so there
        // is nothing to show.
        if(adapter ==null){
            dismiss();
        }
        else{
            lblTitulo.setText(getArguments().getString("title"));

            lista.setAdapter(adapter);
        }
    }

    @Override
    public void dismiss() {
        // Cleared before closing so the next instance cannot pick up this dialog's adapter.
        DialogList.adapter = null;
        super.dismiss();

    }
}
