package com.jalnenor;

import java.util.List;

/**
 * A view group whose binding context is adopted by its unbound child items.
 */
public interface IBindableControlContainer {

    String getBindingContext();

    List<IBindingItem> getBindingItems();
}
