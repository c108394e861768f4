/*
 * Base dialog fragment for screens: postCreate does nothing, onBackPressed returns false unless
 * overridden, and each subclass must supply UpdateList.
 */
package com.dalmevan.manga_reader.masters;

import android.os.Bundle;
import android.view.ViewGroup;

import com.autowire.BaseAutowireDialogFragment;

public abstract class MFragment extends BaseAutowireDialogFragment {
    @Override
    protected void postCreate(Bundle savedInstanceState, ViewGroup parent) {
    }

    public boolean onBackPressed() {
        return false;
    }

    public abstract void UpdateList();
}
