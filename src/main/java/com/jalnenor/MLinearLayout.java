/*
 * Gives its unbound binding items a key of the data context: each item finds this layout on
 * attach, adopts its context and adds itself to the item list. On a change of that key, the layout
 * forwards the event to every registered item with the key as the path. Registration with the
 * data-context owner happens only when a context was given in XML.
 */
package com.jalnenor;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * LinearLayout whose BindingContext ("{Binding key}") is adopted by the unbound binding items
 * inside it; they are refreshed when that key changes.
 */
public class MLinearLayout extends android.widget.LinearLayout implements IBindableControlContainer, IBindable {

    /**
     * A layout built only from a Context keeps this null, so it never registers and items skip it.
     */
    private String BindindContext;
    private final ArrayList<IBindingItem> items = new ArrayList<IBindingItem>();
    private IBindingContentProvider activity;

    public MLinearLayout(Context context) {
        super(context);
    }

    public MLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(attrs);
    }

    public MLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init(attrs);
    }

    private void Init(AttributeSet attrs) {
        if (isInEditMode())
            return;
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Binds);
        // "{Binding}" stores the "empty" sentinel as the context, which items then adopt like any
        // key.
        BindindContext = BindingItemSupport.parse(a.getString(R.styleable.Binds_BindingContext));
        a.recycle();
    }

    private final IBindingContentProvider.DataContextChange dataContextChanged = new IBindingContentProvider.DataContextChange() {
        @Override
        public void onAsign(String id) {
            // A set key is handled as an update of every property.
            onUpdate(id, "[ALL]");
        }

        @Override
        public void onUpdate(String id, String campo) {
            if (!id.equals(BindindContext))
                return;
            // Iterates over a copy, so items that join or leave during the refresh do not affect
            // the loop. An exception from one item does not stop the others.
            for (IBindingItem item : new ArrayList<IBindingItem>(items)) {
                try {
                    // Each item gets the container's key as its path and resolves it itself.
                    item.UpdateBinding(BindindContext, campo);
                } catch (Exception ignored) {
                }
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        activity = BindingItemSupport.findProvider(getContext());
        if (activity != null && BindindContext != null)
            activity.addOnDataContextChange(dataContextChanged);
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            // A layout that never registered has a null activity here; the exception that call
            // throws is caught.
            activity.removeOnDataContextChange(dataContextChanged);
        } catch (Exception e) {
        }
        activity = null;
        super.onDetachedFromWindow();
    }

    @Override
    public String getBindingContext() {
        return BindindContext;
    }

    @Override
    public List<IBindingItem> getBindingItems() {
        return items;
    }
}
