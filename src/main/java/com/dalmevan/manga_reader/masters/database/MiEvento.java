/*
 * An immutable value handed to MiClaseEventListener.capturarMiEvento: the firing object, an action
 * kind and a text, all fixed by the constructor and read back through getters.
 */
package com.dalmevan.manga_reader.masters.database;

import java.util.EventObject;

/**
 * Event fired by c_VersionBD; for PORCENTAJE, getAdicional() is the percentage done.
 */
public class MiEvento extends EventObject {

    public enum Accion {
        PORCENTAJE
    }

    private final Accion accion;
    private final String adicional;

    public MiEvento(Object source, Accion accion, String adicional) {
        super(source);
        this.accion = accion;
        this.adicional = adicional;
    }

    public Accion getAccion() {
        return accion;
    }

    public String getAdicional() {
        return adicional;
    }
}
