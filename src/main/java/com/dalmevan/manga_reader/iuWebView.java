/*
 * Shows one URL, passed through the arguments by newInstance, in a WebView with JavaScript enabled
 * and a plain WebViewClient, so links load inside the view. showDialog removes any fragment
 * already tagged "web" in the same transaction, so a new call replaces an open dialog instead of
 * stacking another on it.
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
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnenor.BaseDialogFragment;

/**
 * A full-screen dialog showing the web page at a URL.
 */
public class iuWebView extends BaseDialogFragment {

    static iuWebView newInstance(String url) {
        iuWebView f = new iuWebView();
        Bundle args = new Bundle();
        args.putString("url", url);
        f.setArguments(args);
        return f;
    }

    void showDialog(FragmentActivity c) {
        FragmentTransaction ft = c.getSupportFragmentManager().beginTransaction();
        Fragment prev = c.getSupportFragmentManager().findFragmentByTag("web");
        if (prev != null) {
            ft.remove(prev);
        }
        // Back undoes the whole transaction, including the removal of the earlier dialog.
        ft.addToBackStack(null);
        show(ft, "web", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.iu_web_view, container, false);
        WebView web = (WebView) root.findViewById(R.id.web_iu_web_view);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());
        // Requires creation through newInstance, which is where the url argument is set.
        web.loadUrl(getArguments().getString("url"));
        return root;
    }

    @Override
    protected void postCreate(Bundle savedInstanceState, ViewGroup root) {

    }
}
