package com.jalnenor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Button with data binding: shows the property named by Binding of its BindingContext and routes
 * clicks to the MButton.OnClickListener field named by BindingButtonClick on the bound object,
 * with the row position.
 */
public class MButton extends android.widget.Button implements IBindingItem, IBindable, BindingItemSupport.Routed {

    private BindingItemSupport support;

    public MButton(Context context) {
        super(context);
        setup(null);
    }

    public MButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(attrs);
    }

    public MButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(attrs);
    }

    /**
     * Initialisation hook that subclasses override and call from their own constructors. It is not
     * called from here, so a subclass's Init runs once, after its field initializers.
     */
    void Init(AttributeSet attrs) {
    }

    private void setup(AttributeSet attrs) {
        support = new BindingItemSupport(this, new BindingItemSupport.ValueTarget() {
            @Override
            public void showValue(Object value) {
                setText(value == null ? "" : value instanceof CharSequence ? (CharSequence) value : value.toString());
            }
        });
        support.init(attrs);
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
        if (support == null)
            super.setOnClickListener(l);
        else
            support.setCustomClick(l);
    }

    @Override
    public void installClick(View.OnClickListener routing) {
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

    /**
     * Click handler held by a bound object
     */
    public interface OnClickListener {
        void onClick(View v, int posicion, String BindingContext, String Binding);
    }

    /**
     * Long-click handler held by a bound object
     */
    public interface OnLongClickListener {
        boolean onLongClick(View v, int posicion);
    }
}
