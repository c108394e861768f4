package com.jalnenor;

/**
 * A view bound to a path of the data context ("key", "key[pos]" or "key.property[pos]").
 */
public interface IBindingItem {

    /**
     * Resolves the path against the data context and refreshes the view
     */
    Object UpdateBinding(String bindingPath, String changedProperty);

    /**
     * Refreshes the view from an already resolved object
     */
    Object UpdateBinding(Object data, String changedProperty);

    void setBindingContext(String bindingContext, Object data);

    String getBindingContext();
}
