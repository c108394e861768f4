package com.jalnenor;

import android.view.View;

/**
 * An item of a list that chooses its own row view and spans.
 */
public interface IObjetcListBinding {

    /**
     * Layout resource of the item's row
     */
    int getAssociatedView();

    /**
     * Called when the item's row is about to show
     */
    void startShowing(int position, View v);

    /**
     * The object that the view with viewId in the row shows
     */
    Object getAssociatedDataSourceObject(int viewId, View parentView);

    int getColSpan();

    int getRowSpan();
}
