/*
 * Holds a menu entry's text, image resource id and optional fragment; setFragment returns the item
 * itself so it can be chained onto the constructor.
 */
package com.dalmevan.manga_reader.masters;

import android.support.v4.app.Fragment;

public class MenuOptionItem {
    public String Text = "";
    public int ImageResource = -1;
    public Fragment fragment;

    public MenuOptionItem(String Text, int ImageResource) {
        this.Text = Text;
        this.ImageResource = ImageResource;
    }

    public MenuOptionItem setFragment(Fragment fragment) {
        this.fragment = fragment;
        return this;
    }
}
