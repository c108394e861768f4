package com.dalmevan.manga_reader.masters;

import java.util.ArrayList;

public class NoticiasNotification {

    /**
     * Last broadcast url, replayed to each listener when first added so late listeners still receive it.
     */
    static String urlSent=null;
    private static ArrayList<OnNoticiasListener> listeners =
            new ArrayList<OnNoticiasListener>();

    public static void addListener(OnNoticiasListener toAdd) {
        if(!listeners.contains(toAdd))
            listeners.add(toAdd);
        else
            return;
        // Only a newly added listener gets the replay, so adding it again repeats nothing.
        if(urlSent!=null)
            toAdd.OnNoticiasArrived(urlSent);

    }
    public static void removeListener(OnNoticiasListener toAdd) {
        if(listeners!=null)
            listeners.remove(toAdd);
    }


    public static void sendNoticiasBroadcast(String url)  {
        urlSent=url;
        // Notify everybody that may be interested.
        for (OnNoticiasListener hl : listeners){
            // A throwing listener is skipped and delivery continues with the next.
            try {
                if (hl.OnNoticiasArrived(url))
                    break;
            }
            catch(Exception ignored){
            }
        }
    }
    public interface OnNoticiasListener
    {
        // Returning true stops the broadcast from reaching the remaining listeners
        boolean OnNoticiasArrived(String url);
    }
}
