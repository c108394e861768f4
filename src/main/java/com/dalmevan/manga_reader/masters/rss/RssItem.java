package com.dalmevan.manga_reader.masters.rss;

/**
 * One {@code <item>} of an RSS 2.0 feed.
 */
public class RssItem {
    String title = "";
    String link = "";

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }
}
