package com.autowire;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Dialog fragment that inflates its @AndroidLayout, injects its @AndroidView fields and then
 * calls postCreate with the inflated root. Without a layout annotation the subclass builds its
 * own view.
 */
public abstract class BaseAutowireDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AndroidLayout layout = getClass().getAnnotation(AndroidLayout.class);
        if (layout == null)
            return super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(layout.value(), container, false);
        Autowire.inject(this, BaseAutowireDialogFragment.class, root);
        postCreate(savedInstanceState, (ViewGroup) root);
        return root;
    }

    protected abstract void postCreate(Bundle savedInstanceState, ViewGroup root);
}
