package com.dalmevan.manga_reader.masters.database;

import java.util.EventListener;

/**
 * Receives the events of c_VersionBD.
 */
public interface MiClaseEventListener extends EventListener {
    void capturarMiEvento(MiEvento evt);
}
