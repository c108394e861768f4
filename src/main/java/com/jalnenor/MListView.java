/*
 * Binds a ListView to an ArrayList in the data context and builds one row per element. The list is
 * the key's value, or the value's Binding property. UpdateBinding(String) resolves the key;
 * UpdateBinding(Object) picks the list and installs a fresh adapter that keeps the scroll
 * position. Each row wraps the inflated BindingLayoutItem with a check box, and each binding item
 * in the row gets the context "key[pos]" or "key.binding[pos]". The internal scroll listener
 * starts paging threads whose results are appended on the UI thread, and it forwards scroll events
 * to the user's listener. Checked positions live in a sorted set and drive the check-mode
 * callback.
 */
package com.jalnenor;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * ListView with data binding, as MGridView: BindingContext names a data-context key whose value
 * (or its Binding property) is an ArrayList; each row is inflated from BindingLayoutItem and its
 * binding items get "key[pos]" ("key.binding[pos]" with a Binding). A list that implements
 * ISupportIncrementalLoading is paged when IncrementalLoadingTrigger is 1 and
 * IncrementalLoadingThreshold above 0. Once an OnCheckedVisibilityChangeListener is set, every row
 * gets a check box for multi-select.
 */
public class MListView extends ListView implements IBindingItem, IBindable {

    /**
     * Same text as BindingItemSupport's sentinel, so "{Binding}" as Binding means the value
     * itself.
     */
    final String empty = "empty";
    private IBindingContentProvider activity;
    private String BindindContext = null;
    private String binding = null;
    private int ItemView = android.R.layout.simple_list_item_1;
    public int IncrementalLoadingThreshold = -1;
    public int IncrementalLoadingTrigger = -1;
    ArrayList<Object> datos;
    private BindingAdapter adapter;
    /**
     * Marks the only load whose result is still accepted; results from any other thread are
     * dropped.
     */
    private Thread incrementalThread;
    private boolean loading = false;
    private boolean endReached = false;
    /**
     * Sorted, so getCheckedRows returns ascending positions and trimming can drop the largest
     * first.
     */
    private final TreeSet<Integer> checked = new TreeSet<Integer>();
    private OnCheckedVisibilityChangeListener checkedVisibilityListener;
    private boolean checksShown = false;
    /**
     * The user's scroll listener. The internal one is the one installed on the ListView.
     */
    private AbsListView.OnScrollListener custom;

    /**
     * Built without attributes, the list has no context and no internal scroll listener, so it
     * never pages.
     */
    public MListView(Context context) {
        super(context);
    }

    public MListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(attrs);
    }

    public MListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init(attrs);
    }

    private void Init(AttributeSet attrs) {
        if (isInEditMode())
            return;
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Binds);
        String context = BindingItemSupport.parse(a.getString(R.styleable.Binds_BindingContext));
        // "{Binding}" is not accepted as a key.
        if (context != null && !empty.equals(context))
            BindindContext = context;
        binding = BindingItemSupport.parse(a.getString(R.styleable.Binds_Binding));
        ItemView = a.getResourceId(R.styleable.Binds_BindingLayoutItem, ItemView);
        IncrementalLoadingThreshold = a.getInt(R.styleable.Binds_IncrementalLoadingThreshold, -1);
        IncrementalLoadingTrigger = a.getInt(R.styleable.Binds_IncrementalLoadingTrigger, -1);
        a.recycle();
        // Goes through super because the overridden setOnScrollListener only stores the listener.
        super.setOnScrollListener(onScrollListener);
    }

    public interface OnCheckedVisibilityChangeListener {
        /**
         * View.VISIBLE when the first row gets checked, View.GONE when check mode hides
         */
        void OnCheckedVisibilityChange(int visibility);
    }

    public void setOnCheckedVisibilityChangeListener(OnCheckedVisibilityChangeListener listener) {
        this.checkedVisibilityListener = listener;
        // Rebinding the rows makes their check boxes visible.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Positions of the checked rows, in ascending order (a copy)
     */
    public ArrayList<Integer> getCheckedRows() {
        return new ArrayList<Integer>(checked);
    }

    public void selectAll() {
        // Checks positions 0 to size-1. On an empty or missing list nothing is checked, and check
        // mode is not shown.
        if (datos != null)
            for (int i = 0; i < datos.size(); i++)
                checked.add(i);
        checkedChanged();
    }

    public void unselectAll() {
        checked.clear();
        checkedChanged();
    }

    /**
     * Unchecks every row and leaves check mode
     */
    public void clearCheckedList() {
        checked.clear();
        checkedChanged();
        setChecksShown(false);
    }

    /**
     * Leaves check mode, keeping the checked rows
     */
    public void tryHideChecks() {
        setChecksShown(false);
    }

    private void checkedChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
        // Only shows check mode; hiding is left to the callers and to unchecking the last row.
        if (!checked.isEmpty())
            setChecksShown(true);
    }

    private void setChecksShown(boolean shown) {
        checksShown = shown;
        if (checkedVisibilityListener != null)
            checkedVisibilityListener.OnCheckedVisibilityChange(shown ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isInEditMode())
            return;
        activity = BindingItemSupport.findProvider(getContext());
        if (activity != null) {
            activity.addOnDataContextChange(dataContextChanged);
            // With no context this returns null and the list stays empty.
            UpdateBinding(BindindContext, "[ALL]");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            activity.removeOnDataContextChange(dataContextChanged);
        } catch (Exception e) {
        }
        activity = null;
        stopLoading();
        super.onDetachedFromWindow();
    }

    private void stopLoading() {
        // Interruption only sets a flag. LoadMoreItemsAsync may still finish, and the posted
        // result is then dropped.
        if (incrementalThread != null)
            incrementalThread.interrupt();
        incrementalThread = null;
        loading = false;
    }

    private final IBindingContentProvider.DataContextChange dataContextChanged = new IBindingContentProvider.DataContextChange() {
        @Override
        public void onAsign(String id) {
            // Set events are filtered here; update events reach UpdateBinding, which ignores other
            // keys.
            if (id.equals(BindindContext))
                UpdateBinding(id, "[ALL]");
        }

        @Override
        public void onUpdate(String id, String campo) {
            UpdateBinding(id, campo);
        }
    };

    /**
     * "[ALL]" (or no property) reloads the list from the data context; any other property of the
     * key rebinds the rows.
     */
    @Override
    public Object UpdateBinding(String bindingPath, String changedProperty) {
        if (bindingPath == null || !bindingPath.equals(BindindContext) || activity == null)
            return null;
        // A null, empty or "[ALL]" property reloads the list and resets paging; any other property
        // only redraws the existing rows.
        if (changedProperty == null || "".equals(changedProperty) || "[ALL]".equals(changedProperty)) {
            return UpdateBinding((Object) activity.getDefaultDataContext().get(BindindContext), changedProperty);
        }
        if (adapter != null)
            adapter.notifyDataSetChanged();
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object UpdateBinding(Object obj, String changedProperty) {
        stopLoading();
        endReached = false;
        // With no Binding, or with "{Binding}", the key's value itself must be the list.
        Object list = (binding == null || empty.equals(binding)) ? obj : Tools.getValueOf(obj, binding);
        // A value that is not an ArrayList removes the adapter, so the list shows nothing.
        datos = list instanceof ArrayList ? (ArrayList<Object>) list : null;
        if (datos == null) {
            adapter = null;
            super.setAdapter(null);
            return null;
        }
        // Drops checked positions past the new end. With 3 items, {1, 4, 7} becomes {1}.
        while (!checked.isEmpty() && checked.last() >= datos.size())
            checked.remove(checked.last());
        // Read before the adapter is replaced and restored only when still in range, so a reload
        // keeps the scroll position.
        int first = getFirstVisiblePosition();
        adapter = new BindingAdapter();
        super.setAdapter(adapter);
        if (first > 0 && first < datos.size())
            setSelection(first);
        return obj;
    }

    @Override
    public void setBindingContext(String bindingContext, Object data) {
        BindindContext = bindingContext;
        // When data is given, it is used as the bound value directly; the context is not looked
        // up.
        if (data != null)
            UpdateBinding(data, "[ALL]");
        else
            UpdateBinding(bindingContext, "[ALL]");
    }

    @Override
    public String getBindingContext() {
        return BindindContext;
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        custom = l;
    }

    private final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (custom != null)
                custom.onScrollStateChanged(view, scrollState);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (custom != null)
                custom.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            // Loads once the unseen rows below the visible ones reach the threshold. With
            // threshold 5, 10 visible and 100 total, loading starts when the first visible item
            // reaches 85 (100-85 ≤ 5+10).
            if (!loading && !endReached && IncrementalLoadingTrigger == 1 && IncrementalLoadingThreshold > 0
                    && datos instanceof ISupportIncrementalLoading
                    && totalItemCount - firstVisibleItem <= IncrementalLoadingThreshold + visibleItemCount) {
                loadMore((ISupportIncrementalLoading) datos);
            }
        }
    };

    /**
     * Asks the list for the items after its current count on a background thread and appends them
     * on the UI thread; null or no items ends the paging until the next reload.
     */
    private void loadMore(final ISupportIncrementalLoading source) {
        loading = true;
        // The list's current size is the offset, so the source returns the items after the ones
        // already loaded.
        final int offset = datos.size();
        incrementalThread = new Thread() {
            @Override
            public void run() {
                // Kept so the posted code can tell whether this thread is still the current load.
                final Thread self = this;
                ArrayList<?> items = null;
                try {
                    // An exception is treated as no items, which ends the paging.
                    items = source.LoadMoreItemsAsync(offset);
                } catch (Exception ignored) {
                }
                final ArrayList<?> result = items;
                post(new Runnable() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void run() {
                        // Drops the result when this load was stopped or replaced, or when the
                        // bound list changed meanwhile.
                        if (self.isInterrupted() || incrementalThread != self || datos != source)
                            return;
                        incrementalThread = null;
                        loading = false;
                        if (result == null || result.isEmpty()) {
                            // Paging stays off until UpdateBinding(Object) resets endReached.
                            endReached = true;
                            return;
                        }
                        // Appends into the bound list object itself, so the data context sees the
                        // new items too.
                        datos.addAll((ArrayList<Object>) result);
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                });
            }
        };
        incrementalThread.setPriority(Thread.MIN_PRIORITY);
        incrementalThread.start();
    }

    /**
     * Rows of the bound list
     */
    class BindingAdapter extends BaseAdapter {

        class ViewHolder {
            ArrayList<IBindingItem> items;
            CheckBox chk;
            int position;
        }

        @Override
        public int getCount() {
            return datos == null ? 0 : datos.size();
        }

        @Override
        public Object getItem(int position) {
            return datos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A recycled view that createRow did not build has no ViewHolder tag and is replaced.
            if (row == null || !(row.getTag() instanceof ViewHolder)) {
                row = createRow(parent);
            }
            final ViewHolder holder = (ViewHolder) row.getTag();
            // Updated on each reuse, because the check listener reads the row's current position.
            holder.position = position;
            if (holder.chk != null) {
                // Detached first so that setChecked on a recycled row does not change the checked
                // set.
                holder.chk.setOnCheckedChangeListener(null);
                holder.chk.setChecked(checked.contains(position));
                // The box shows whenever a visibility listener is set, whether or not check mode
                // is shown.
                holder.chk.setVisibility(checkedVisibilityListener != null ? View.VISIBLE : View.GONE);
                holder.chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        if (isChecked)
                            checked.add(holder.position);
                        else
                            checked.remove(holder.position);
                        // Checking any row enters check mode; unchecking the last one leaves it.
                        if (!checked.isEmpty())
                            setChecksShown(true);
                        else if (checksShown)
                            setChecksShown(false);
                    }
                });
            }
            // With key "orders", Binding "lines" and position 2 this gives "orders.lines[2]";
            // without Binding it gives "orders[2]".
            String context = binding != null && !empty.equals(binding)
                    ? BindindContext + "." + binding + "[" + position + "]"
                    : BindindContext + "[" + position + "]";
            for (IBindingItem item : holder.items) {
                try {
                    // Every item resolves the path itself against the data context.
                    item.setBindingContext(context, null);
                } catch (Exception ignored) {
                }
            }
            return row;
        }

        private View createRow(ViewGroup parent) {
            Context context = parent.getContext();
            // Inflated with the parent for layout params but not attached; the frame below holds
            // it.
            View content = LayoutInflater.from(context).inflate(ItemView, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.items = collectBindingItems(content);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            holder.chk = new CheckBox(context);
            // Keeping the box unfocusable lets taps on the row still reach the list.
            holder.chk.setFocusable(false);
            row.addView(holder.chk, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f));
            FrameLayout frame = new FrameLayout(context);
            frame.addView(content);
            row.addView(frame, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.setTag(holder);
            return row;
        }

        /**
         * Collects only leaf views that are IBindingItem. A ViewGroup is searched but never added
         * itself, even when it implements IBindingItem.
         */
        ArrayList<IBindingItem> collectBindingItems(View view) {
            ArrayList<IBindingItem> items = new ArrayList<IBindingItem>();
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++)
                    items.addAll(collectBindingItems(group.getChildAt(i)));
            } else if (view instanceof IBindingItem) {
                items.add((IBindingItem) view);
            }
            return items;
        }
    }
}
