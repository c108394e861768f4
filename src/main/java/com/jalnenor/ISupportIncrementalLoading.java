/*
 * Declares a generic source that returns a list of items for a page index, plus a separate item
 * list.
 */
package com.jalnenor;

import java.util.ArrayList;

public interface ISupportIncrementalLoading <T> {
	ArrayList<T> LoadMoreItemsAsync(int pageIndex);
    ArrayList<T> getItemList();
}
