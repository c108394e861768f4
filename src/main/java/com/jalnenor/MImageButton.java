/*
 * Gives an ImageButton the shared BindingItemSupport state without showing a value: the bound
 * object only supplies the click and long-click handlers and the row position. Window attach and
 * detach drive the support. setOnClickListener is routed so a bound handler takes precedence over
 * a listener set in code.
 */
package com.jalnenor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * ImageButton with data binding: routes clicks to the MButton.OnClickListener field named by
 * BindingButtonClick on the bound object, with the row position.
 */
public class MImageButton extends android.widget.ImageButton implements IBindingItem, IBindable, BindingItemSupport.Routed {

    private BindingItemSupport support;

    public MImageButton(Context context) {
        super(context);
        Init(null);
    }

    public MImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(attrs);
    }

    public MImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init(attrs);
    }

    private void Init(AttributeSet attrs) {
        // The value target ignores values, so Binding has no visible effect on this widget.
        support = new BindingItemSupport(this, new BindingItemSupport.ValueTarget() {
            @Override
            public void showValue(Object value) {
            }
        });
        support.init(attrs);
    }

    /**
     * The data context owner of this view's context
     */
    public IBindingContentProvider getBindingContentProvider() {
        // Looks the provider up from the context each time, not from the support's cached field.
        return BindingItemSupport.findProvider(getContext());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        support.attached();
    }

    @Override
    protected void onDetachedFromWindow() {
        support.detached();
        super.onDetachedFromWindow();
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // The super constructor may call setOnClickListener before support exists, so that early
        // call goes straight to the view.
        if (support == null)
            super.setOnClickListener(l);
        else
            support.setCustomClick(l);
    }

    @Override
    public void installClick(View.OnClickListener routing) {
        // Bypasses the override above so the routing listener is not stored as the custom
        // listener.
        super.setOnClickListener(routing);
    }

    @Override
    public Object UpdateBinding(String bindingPath, String changedProperty) {
        return support.update(bindingPath, changedProperty);
    }

    @Override
    public Object UpdateBinding(Object data, String changedProperty) {
        return support.update(data, changedProperty);
    }

    @Override
    public void setBindingContext(String bindingContext, Object data) {
        support.setBindingContext(bindingContext, data);
    }

    @Override
    public String getBindingContext() {
        return support.context;
    }
}
