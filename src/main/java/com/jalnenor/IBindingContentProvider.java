package com.jalnenor;

/**
 * Owner of a data context (MActivity); bound views register here for its changes.
 */
public interface IBindingContentProvider {

    void addOnDataContextChange(DataContextChange listener);

    void removeOnDataContextChange(DataContextChange listener);

    DefaultDataContextClass getDefaultDataContext();

    /**
     * Change notifications of the data context
     */
    interface DataContextChange {

        /**
         * A key was set
         */
        void onAsign(String id);

        /**
         * A property (campo) of a key's value changed
         */
        void onUpdate(String id, String campo);
    }
}
