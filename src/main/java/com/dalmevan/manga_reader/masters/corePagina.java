/*
 * Represents one page of a chapter by its image url and page number, comparing pages by url alone
 * and serializing both fields in a fixed order.
 */
package com.dalmevan.manga_reader.masters;

import java.io.IOException;
import java.io.Serializable;

public class corePagina implements Serializable {
    private static final long serialVersionUID = 3682077296162559312L;

    public corePagina() {
        url = "";
        page = -1;
    }

    public String url;
    public Integer page;

    @Override
    public String toString() {
        return url;
    }

    @Override
    public boolean equals(Object obj) {
        boolean iguales = false;
        try {
            corePagina ob = (corePagina) obj;
            iguales = url.toUpperCase().trim().equals(ob.url.toUpperCase().trim());
        } catch (Exception ignored) {
        }
        return iguales;
    }

    // Equal pages (same url, ignoring case and outer spaces) hash alike; equals matches no page without a url.
    @Override
    public int hashCode() {
        return url == null ? 0 : url.toUpperCase().trim().hashCode();
    }

    /**
     * Fields are read back in the order writeObject wrote them, url then page, so both methods
     * must change together.
     */
    private void readObject(java.io.ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        url = (String) stream.readObject();
        page = stream.readInt();
    }

    private void writeObject(java.io.ObjectOutputStream stream)
            throws IOException {
        stream.writeObject(url);
        stream.writeInt(page);
    }
}
