package com.jalnenor;

/**
 * A view that carries a binding context; child items look it up through their parent.
 */
public interface IBindable {

    String getBindingContext();
}
