/*
 * Keeps the binding state of one leaf widget and drives it through three steps: init reads the
 * Binds attributes, attached finds the context, and update resolves and shows the value. attached
 * takes the context from the attributes, and only then registers for data-context changes;
 * otherwise it adopts the key of the nearest container that has one, and that container refreshes
 * the view. update(String) resolves "key.property[pos]" against the provider's default data
 * context. update(Object) stores the object, picks its click handlers and pushes the bound value
 * to the ValueTarget. The widget must call init from its constructor and attached/detached from
 * its window callbacks.
 */
package com.jalnenor;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;

/**
 * Binding state shared by the leaf widgets (MTextView, MButton, MImageButton), following
 * MImageView: the context comes from BindingContext ("{Binding key}"), or from the row that
 * inflated the view ("key[pos]", "key.binding[pos]"), or from the nearest container; the shown
 * property comes from Binding ("{Binding}" = the object itself); BindingButtonClick and
 * BindingButtonLongClick name MButton.OnClickListener / OnLongClickListener fields of the bound
 * object.
 */
class BindingItemSupport {

    static final String empty = "empty";

    interface ValueTarget {
        /**
         * Shows the bound value (the object itself for "{Binding}")
         */
        void showValue(Object value);
    }

    private final View view;
    private final ValueTarget target;
    String context;
    String binding;
    boolean contextFromAttrs = false;
    String onClickName;
    String onLongClickName;
    int posicion = -1;
    IBindingContentProvider provider;
    IBindableControlContainer container;
    Object data;
    MButton.OnClickListener onClickBind;
    MButton.OnLongClickListener onLongClickBind;
    View.OnClickListener custom;

    BindingItemSupport(View view, ValueTarget target) {
        this.view = view;
        this.target = target;
    }

    /**
     * "{Binding a.b}" gives "a.b", "{Binding}" gives the empty sentinel, anything else null
     */
    static String parse(String value) {
        if (value == null || !value.startsWith("{"))
            return null;
        // Removes every "Binding" and every brace, then trims: "{Binding name}" becomes "name",
        // and "{Binding}" leaves "", which maps to the empty sentinel.
        String s = value.replace("Binding", "").replace("{", "").replace("}", "").trim();
        return s.length() == 0 ? empty : s;
    }

    void init(AttributeSet attrs) {
        // Views built in code (no attrs) and layout-editor previews keep every name null, so they
        // bind only through a container or setBindingContext.
        if (attrs == null || view.isInEditMode())
            return;
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, R.styleable.Binds);
        try {
            context = parse(a.getString(R.styleable.Binds_BindingContext));
            // Marks a context that came from XML. Only such a context registers for change events
            // in attached, and detached keeps it because it is not cleared there.
            contextFromAttrs = context != null;
            binding = parse(a.getString(R.styleable.Binds_Binding));
            onClickName = a.getString(R.styleable.Binds_BindingButtonClick);
            onLongClickName = a.getString(R.styleable.Binds_BindingButtonLongClick);
        } finally {
            a.recycle();
        }
    }

    /**
     * The provider of the view's context, its base context or the one below
     */
    static IBindingContentProvider findProvider(Context c) {
        // Checks at most three contexts: the view's context, its base and the base's base. It
        // stops early with null at the first context that is not a ContextWrapper.
        for (int i = 0; i < 3 && c != null; i++) {
            if (c instanceof IBindingContentProvider)
                return (IBindingContentProvider) c;
            if (!(c instanceof ContextWrapper))
                return null;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    IBindingContentProvider getProvider() {
        // Cached until detached clears it, so a re-attached view looks the provider up again.
        if (provider == null)
            provider = findProvider(view.getContext());
        return provider;
    }

    final IBindingContentProvider.DataContextChange dataContextChanged = new IBindingContentProvider.DataContextChange() {
        @Override
        public void onAsign(String id) {
            // Compares the whole context string, so a context that carries an index, such as
            // "items[2]", never matches a bare key here.
            if (id.equals(context))
                update(context, "[ALL]");
        }

        @Override
        public void onUpdate(String id, String campo) {
            if (id.equals(context))
                update(context, campo);
        }
    };

    void attached() {
        // getProvider also fills the provider field that the registration below reads.
        if (view.isInEditMode() || getProvider() == null)
            return;
        if (context != null) {
            if (contextFromAttrs)
                provider.addOnDataContextChange(dataContextChanged);
        } else {
            // Walks up to the first IBindableControlContainer whose context is non-empty. The view
            // joins that container's item list, which requires the view to implement IBindingItem.
            for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
                if (parent instanceof IBindableControlContainer) {
                    IBindableControlContainer p = (IBindableControlContainer) parent;
                    if (p.getBindingContext() != null && p.getBindingContext().length() > 0) {
                        container = p;
                        p.getBindingItems().add((IBindingItem) view);
                        context = p.getBindingContext();
                        break;
                    }
                }
            }
        }
        // With no context found this returns at once, because update ignores a null path.
        update(context, "[ALL]");
    }

    void detached() {
        try {
            if (provider != null)
                provider.removeOnDataContextChange(dataContextChanged);
        } catch (NullPointerException ignore) {
            // MActivity drops its listener list in onDestroy, before the window's views detach
        }
        provider = null;
        // Only a context adopted from a container is dropped, so the next attach searches the
        // ancestors again.
        if (container != null) {
            container.getBindingItems().remove(view);
            context = null;
        }
        container = null;
    }

    void setBindingContext(String bindingContext, Object obj) {
        context = bindingContext;
        // When an object is given, it is shown directly and the path is only stored; nothing is
        // resolved.
        if (obj != null)
            update(obj, "[ALL]");
        else
            update(bindingContext, "[ALL]");
    }

    /**
     * Resolves "a.b[pos]" against the data context: key "a", property "b", element pos
     */
    Object update(String path, String changed) {
        if (path == null || path.length() == 0 || getProvider() == null)
            return null;
        // Reset on every resolve. It stays -1 when the path has no index, or when the index cannot
        // be parsed because "]" is missing or the text is not a number.
        posicion = -1;
        int index = path.indexOf("[");
        if (index > -1) {
            String pos = path.substring(index + 1);
            path = path.substring(0, index);
            try {
                posicion = Integer.parseInt(pos.substring(0, pos.indexOf("]")));
            } catch (Exception ignored) {
            }
        }
        Object element;
        // Splits at the last dot only. "orders.lines[3]" gives posicion 3, key "orders" and
        // property "lines"; "a.b.c" would use key "a.b".
        index = path.lastIndexOf(".");
        if (index > -1) {
            element = Tools.getValueOf(provider.getDefaultDataContext().get(path.substring(0, index)), path.substring(index + 1));
        } else if (empty.equals(path)) {
            // The "{Binding}" sentinel used as a path resolves to null, so update(Object) shows
            // nothing.
            element = null;
        } else {
            element = provider.getDefaultDataContext().get(path);
        }
        // The index applies only to an ArrayList value. An index past its end keeps the whole list
        // as the element.
        if (posicion > -1 && element instanceof ArrayList) {
            ArrayList<?> list = (ArrayList<?>) element;
            if (posicion < list.size())
                element = list.get(posicion);
        }
        return update(element, changed);
    }

    Object update(Object obj, String changed) {
        data = obj;
        try {
            // When a field is not of the listener type, the cast throws before its assignment, so
            // that handler keeps its previous value. If the first cast fails, the long-click
            // handler is not read either.
            onClickBind = (MButton.OnClickListener) Tools.getValueOf(obj, onClickName);
            onLongClickBind = (MButton.OnLongClickListener) Tools.getValueOf(obj, onLongClickName);
        } catch (ClassCastException ignored) {
        }
        // Listeners are installed only for non-null handlers and are never removed; globalOnClick
        // checks the handler again at click time.
        if (onClickBind != null)
            installClick();
        if (onLongClickBind != null)
            view.setOnLongClickListener(globalOnLongClick);
        // Refreshes on a full update, on a change of the shown property, or on any change with
        // "{Binding}". A null object leaves the shown value as it was.
        if (binding != null && obj != null && ("[ALL]".equals(changed) || binding.equals(changed) || empty.equals(binding))) {
            target.showValue(empty.equals(binding) ? obj : Tools.getValueOf(obj, binding));
        }
        return obj;
    }

    final View.OnClickListener globalOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A handler from the bound object takes precedence over a listener set with
            // setOnClickListener.
            if (onClickBind != null) {
                onClickBind.onClick(v, posicion, context, binding);
            } else if (custom != null) {
                custom.onClick(v);
            }
        }
    };

    final View.OnLongClickListener globalOnLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Without a bound handler the long click reports itself as not consumed.
            return onLongClickBind != null && onLongClickBind.onLongClick(v, posicion);
        }
    };

    /**
     * Installs the routing listener on the view (through the widget's super.setOnClickListener)
     */
    private void installClick() {
        // Routed widgets install through super.setOnClickListener, because their own override
        // would send the listener back into setCustomClick.
        if (view instanceof Routed)
            ((Routed) view).installClick(globalOnClick);
    }

    void setCustomClick(View.OnClickListener listener) {
        custom = listener;
        // Passing null leaves any installed routing listener in place; it then does nothing unless
        // a bound handler exists.
        if (listener != null)
            installClick();
    }

    /**
     * Widgets whose own setOnClickListener stores the custom listener
     */
    interface Routed {
        void installClick(View.OnClickListener routing);
    }
}
