package com.core.database;

/**
 * An object that stores itself in the database.
 */
public interface iBindable {
    boolean Insert();

    boolean Update();

    boolean Delete();
}
