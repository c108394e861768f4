/*
 * getItems opens an HTTP connection with 30-second connect and read timeouts and streams the body
 * into parse. It releases the stream and the connection even if parsing throws. parse walks the
 * pull events and builds one RssItem per item element from the text found between its title and
 * link tags; any network or XML error reaches the caller.
 */
package com.dalmevan.manga_reader.masters.rss;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches an RSS 2.0 feed and gives its items in feed order.
 */
public class RssReader {
    private final String url;

    public RssReader(String url) {
        this.url = url;
    }

    public List<RssItem> getItems() throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(30000);
        con.setReadTimeout(30000);
        try {
            InputStream in = con.getInputStream();
            try {
                return parse(in);
            } finally {
                in.close();
            }
        } finally {
            con.disconnect();
        }
    }

    private static List<RssItem> parse(InputStream in) throws Exception {
        List<RssItem> items = new ArrayList<RssItem>();
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        // A null encoding lets the parser take it from the XML declaration.
        parser.setInput(in, null);
        RssItem item = null;
        String campo = null;
        StringBuilder texto = new StringBuilder();
        for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
            if (ev == XmlPullParser.START_TAG) {
                if ("item".equals(parser.getName()))
                    item = new RssItem();
                else if (item != null && ("title".equals(parser.getName()) || "link".equals(parser.getName()))) {
                    campo = parser.getName();
                    texto.setLength(0);
                }
            } else if (ev == XmlPullParser.TEXT && campo != null) {
                // All text events between the field's start and end tags are gathered, then
                // trimmed once when the field closes.
                texto.append(parser.getText());
            } else if (ev == XmlPullParser.END_TAG) {
                // The item is kept even with no title or link; those then stay empty strings.
                if ("item".equals(parser.getName()) && item != null) {
                    items.add(item);
                    item = null;
                } else if (item != null && parser.getName().equals(campo)) {
                    if ("title".equals(campo))
                        item.title = texto.toString().trim();
                    else
                        item.link = texto.toString().trim();
                    campo = null;
                }
            }
        }
        return items;
    }
}
