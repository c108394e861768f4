/*
 * Static helpers: a reflective property reader, a cache for a row's child-view lookups, random
 * numbers, dp-to-pixel conversion, display size, and a BaseAdapter base class whose subclasses
 * only create and bind row views.
 */
package com.jalnenor;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Random;

/**
 * Helpers shared by the binding widgets and the app's adapters.
 */
public class Tools {

    /**
     * Reads a property of obj by name: a field (any visibility, own or inherited), else a getter
     * getName()/isName() or a no-arg method called name. Null obj or name gives null.
     */
    public static Object getValueOf(Object obj, String name) {
        if (obj == null || name == null)
            return null;
        // getDeclaredField sees only one class's own fields, so the loop climbs the hierarchy. A
        // field wins over any getter, and an access failure returns null without trying methods.
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(obj);
            } catch (NoSuchFieldException e) {
                // next class up
            } catch (IllegalAccessException e) {
                return null;
            }
        }
        // For "title" the names tried are getTitle, isTitle, then title, and each name is searched
        // through the whole hierarchy before the next name is tried.
        String cap = name.substring(0, 1).toUpperCase() + name.substring(1);
        String[] names = {"get" + cap, "is" + cap, name};
        for (String methodName : names) {
            for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Method method = c.getDeclaredMethod(methodName);
                    method.setAccessible(true);
                    return method.invoke(obj);
                } catch (NoSuchMethodException e) {
                    // next class up
                } catch (Exception e) {
                    // A method that is found but throws gives null, and the remaining names are
                    // not tried.
                    return null;
                }
            }
        }
        // Null stands both for a property that was not found and for one whose value is null.
        return null;
    }

    /**
     * Row view lookups cached in the row root's tag
     */
    public static class ViewHolder {

        /**
         * The root's tag is taken over as the cache, and any other tag object is replaced. Ids
         * that are not found are not cached, so they are searched again on each call.
         */
        @SuppressWarnings("unchecked")
        public static <T extends View> T get(View root, int id) {
            SparseArray<View> holder;
            if (root.getTag() instanceof SparseArray) {
                holder = (SparseArray<View>) root.getTag();
            } else {
                holder = new SparseArray<View>();
                root.setTag(holder);
            }
            View child = holder.get(id);
            if (child == null) {
                child = root.findViewById(id);
                if (child != null)
                    holder.put(id, child);
            }
            return (T) child;
        }
    }

    public static class OS {

        private static final Random random = new Random();

        /**
         * Random int between min and max, both included
         */
        public static int getRandom(int min, int max) {
            // Reversed or equal bounds return min, for example (5, 3) gives 5. Otherwise (2, 4)
            // calls nextInt(3), which gives 0 to 2, shifted to 2 to 4.
            if (max <= min)
                return min;
            return min + random.nextInt(max - min + 1);
        }

        public static int FromDP2PX(Context context, int dp) {
            // The cast truncates: at density 1.5, 3 dp gives 4.5 and returns 4.
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        }

        /**
         * Display size in pixels
         */
        public static Point getScreenSize(Context context) {
            Point size = new Point();
            WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            // getSize may leave out system decorations, so it can be smaller than the physical
            // display.
            wm.getDefaultDisplay().getSize(size);
            return size;
        }

        /**
         * Adapter over an ArrayList kept as the same instance, so items appended to it show after
         * notifyDataSetChanged.
         */
        public static abstract class ItemsAdapter<T> extends BaseAdapter {

            private final Context context;
            /**
             * The list is held by reference, not copied. Changes made by the caller show once
             * notifyDataSetChanged is called.
             */
            private ArrayList<T> items;

            public ItemsAdapter(Context context) {
                this.context = context;
            }

            public Context getContext() {
                return context;
            }

            public void setItemsList(ArrayList<T> items) {
                this.items = items;
                notifyDataSetChanged();
            }

            public ArrayList<T> getItemsList() {
                return items;
            }

            @Override
            public int getCount() {
                return items == null ? 0 : items.size();
            }

            @Override
            public T getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Ids are positions, so they are not stable when items are inserted ahead of
                // others.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                T item = getItem(position);
                // createView runs only for a new row, while bindView runs on every call, so
                // bindView must reset everything a recycled row shows.
                if (convertView == null)
                    convertView = createView(item, position, parent, LayoutInflater.from(context));
                bindView(item, position, convertView);
                return convertView;
            }

            protected abstract View createView(T item, int pos, ViewGroup parent, LayoutInflater inflater);

            protected abstract void bindView(T item, int pos, View convertView);
        }
    }
}
