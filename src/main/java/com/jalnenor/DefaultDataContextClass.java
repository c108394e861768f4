/*
 * Keeps a keyed store of id and object pairs in an ordered list. Writes made through set, remove
 * and update always run on the main thread: a call from another thread posts itself there and
 * returns. Each write reports its id to one OnChangeListener. get and getList scan the list
 * directly on the calling thread, returning the first match or null.
 */
package com.jalnenor;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

public class DefaultDataContextClass {

    private ArrayList<DefaultDataContextItems> data;
    /**
     * Bound to the main looper so writes from other threads can be re-run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public DefaultDataContextClass() {
        data = new ArrayList<DefaultDataContextItems>();
    }

    private OnChangeListener _OnChangeListener;

    public void setOnChangeListener(OnChangeListener listener) {
        this._OnChangeListener = listener;
    }


    /**
     * An existing id is replaced in place, keeping its position; a new id is appended. The
     * listener is called in both cases.
     */
    public synchronized void set(final String id, final Object object) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            int i = 0;
            for (DefaultDataContextItems item : data) {
                if (item.id.equals(id)) {
                    data.set(i, new DefaultDataContextItems(id, object));
                    if (_OnChangeListener != null)
                        _OnChangeListener.OnAsign(id);
                    return;
                }
                i += 1;
            }
            data.add(new DefaultDataContextItems(id, object));
            if (_OnChangeListener != null)
                _OnChangeListener.OnAsign(id);
        } else {
            // The call returns before the value is stored, so a get made right after it may still
            // see the old value.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    set(id, object);
                }
            });
        }
    }

    public synchronized void remove(final String id) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            for (DefaultDataContextItems item : data) {
                if (item.id.equals(id)) {
                    // The stored object is nulled before removal. The listener is told even when
                    // no entry had that id.
                    item.object = null;
                    data.remove(item);
                    break;
                }
            }
            if (_OnChangeListener != null)
                _OnChangeListener.OnAsign(id);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    remove(id);
                }
            });
        }
    }

    /**
     * Nothing is stored; the listener gets id and field name only when the id exists.
     */
    public synchronized void update(final String id, final String campo) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            int size = data.size();
            for (int i = 0; i < size; i += 1) {
                if (data.get(i).id.equals(id)) {
                    if (_OnChangeListener != null)
                        _OnChangeListener.OnUpdate(id, campo);
                    break;
                }
            }
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    update(id, campo);
                }
            });
        }
    }

    public ArrayList getList(final String id) {
        ArrayList result = null;
        for (DefaultDataContextItems item : data) {
            if (item.id.equals(id)) {
                try {
                   // If the cast fails, the error is logged and the search moves on; with no match
                   // the result is null.
                   result = ((ArrayList<?>) item.object);
                } catch (Exception ex) {
                    Log.e("BINDING", ex.toString());
                    continue;
                }
                break;
            }
        }
        return result;
    }

    /**
     * The cast to T is unchecked, so a wrong type fails at the caller's assignment, not here.
     */
    public <T> T get(final String id) {
        Object result = null;
        for (DefaultDataContextItems item : data) {
            if (item.id.equals(id)) {
                try {
                    result = item.object;
                } catch (Exception ex) {
                    Log.e("BINDING", ex.toString());
                    continue;
                }
                break;
            }
        }
        return (T) result;
    }

    public int size() {
        return data.size();
    }

    /**
     * Clearing does not notify the change listener.
     */
    public void clear() {
        data.clear();
    }

    public interface OnChangeListener {
        void OnAsign(String id);

        void OnUpdate(String id, String campo);
    }

    public class DefaultDataContextItems {
        public String id;
        public Object object;

        public DefaultDataContextItems(String id, Object object) {
            this.id = id;
            this.object = object;
        }
    }
}
