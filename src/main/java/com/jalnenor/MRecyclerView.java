/*
 * Shows an ArrayList read from the data-context provider under the BindindContext key, with one
 * inflated row per element. Attaching finds the provider once, subscribes to its changes and
 * reloads; detaching unsubscribes, drops the provider and stops any paging. Each reload cancels a
 * page in flight, installs a fresh BindingAdapter and checks at once whether to page. Every row
 * bind checks the threshold again. Pages are fetched on a low-priority thread and merged on the UI
 * thread through post, and only while that thread is still current and the list has not been
 * replaced.
 */
package com.jalnenor;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * RecyclerView with data binding: its binding context (set in code or by BindingContext) names a
 * data-context key holding an ArrayList; rows are inflated from BindingLayoutItem and their binding
 * items get "key[pos]". A list that implements ISupportIncrementalLoading is paged when
 * IncrementalLoadingTrigger is 1 and IncrementalLoadingThreshold above 0, as in MGridView.
 */
public class MRecyclerView extends RecyclerView implements IBindable {

    private IBindingContentProvider activity;
    private String BindindContext;
    private int ItemView = android.R.layout.simple_list_item_1;
    public int IncrementalLoadingThreshold = -1;
    public int IncrementalLoadingTrigger = -1;
    ArrayList<Object> datos;
    private Thread incrementalThread;
    private boolean loading = false;
    private boolean endReached = false;
    private ItemClickListener itemClickListener;
    private ItemScrolledListener itemScrolledListener;

    public MRecyclerView(Context context) {
        super(context);
    }

    public MRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(attrs);
    }

    public MRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init(attrs);
    }

    /**
     * In the layout editor no attributes are read, so ItemView keeps simple_list_item_1 and both
     * paging values stay -1, which turns paging off.
     */
    private void Init(AttributeSet attrs) {
        if (isInEditMode())
            return;
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Binds);
        BindindContext = BindingItemSupport.parse(a.getString(R.styleable.Binds_BindingContext));
        // Without the attribute the current ItemView default is kept.
        ItemView = a.getResourceId(R.styleable.Binds_BindingLayoutItem, ItemView);
        IncrementalLoadingThreshold = a.getInt(R.styleable.Binds_IncrementalLoadingThreshold, -1);
        IncrementalLoadingTrigger = a.getInt(R.styleable.Binds_IncrementalLoadingTrigger, -1);
        a.recycle();
    }

    public interface ItemClickListener {
        void onClick(View caller, int position);
    }

    public interface ItemScrolledListener {
        /**
         * Called after each row is bound
         */
        void onBindItem(ViewGroup row, int position);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemScrolledListener(ItemScrolledListener listener) {
        this.itemScrolledListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isInEditMode())
            return;
        subscribe();
    }

    /**
     * The provider is looked up only while none is held, so repeated attaches or setBindingContext
     * calls do not register the listener twice. The reload runs every time.
     */
    private void subscribe() {
        if (activity == null) {
            activity = BindingItemSupport.findProvider(getContext());
            if (activity != null)
                activity.addOnDataContextChange(dataContextChanged);
        }
        reload();
    }

    @Override
    protected void onDetachedFromWindow() {
        // With no provider found, activity is null and the exception thrown here is swallowed, so
        // detaching still completes.
        try {
            activity.removeOnDataContextChange(dataContextChanged);
        } catch (Exception e) {
        }
        activity = null;
        stopLoading();
        super.onDetachedFromWindow();
    }

    /**
     * Interrupting only sets the worker's flag. The posted merge then sees the interrupted or
     * no-longer-current thread and drops its result, and clearing loading lets a new page start at
     * once.
     */
    private void stopLoading() {
        if (incrementalThread != null)
            incrementalThread.interrupt();
        incrementalThread = null;
        loading = false;
    }

    /**
     * Only events for this view's own key matter. An assignment or an "[ALL]" update re-reads the
     * list; any other update just rebinds the visible rows. The id must be non-null, since equals
     * is called on it.
     */
    private final IBindingContentProvider.DataContextChange dataContextChanged = new IBindingContentProvider.DataContextChange() {
        @Override
        public void onAsign(String id) {
            if (id.equals(BindindContext))
                reload();
        }

        @Override
        public void onUpdate(String id, String campo) {
            if (!id.equals(BindindContext))
                return;
            if ("[ALL]".equals(campo))
                reload();
            else if (getAdapter() != null)
                getAdapter().notifyDataSetChanged();
        }
    };

    /**
     * Binds to the data-context key and shows its list; a key set later is picked up on assignment
     */
    public void setBindingContext(String context, Object data) {
        // While detached the key is only stored; onAttachedToWindow subscribes and reloads later.
        BindindContext = context;
        if (isAttachedToWindow())
            subscribe();
    }

    @Override
    public String getBindingContext() {
        return BindindContext;
    }

    @SuppressWarnings("unchecked")
    private void reload() {
        stopLoading();
        endReached = false;
        // A missing provider, key or entry gives null, which removes the adapter and leaves the
        // view empty.
        Object value = activity == null || BindindContext == null ? null : activity.getDefaultDataContext().get(BindindContext);
        // Only an ArrayList is shown; a value of any other type clears the list.
        datos = value instanceof ArrayList ? (ArrayList<Object>) value : null;
        setAdapter(datos == null ? null : new BindingAdapter());
        // Probing with -1 fetches a first page only when the list is short. With threshold 5, a
        // 3-row list gives 3-1-5 = -3, so -1 is not below it and a page loads. A 10-row list gives
        // 4, so nothing loads until rows are bound.
        maybeLoadMore(-1);
    }

    /**
     * Asks for the next page when the bound row is within the threshold of the end
     */
    private void maybeLoadMore(int boundPosition) {
        // With threshold 5 and 20 rows the limit is 20-1-5 = 14, so binding position 14 or later
        // asks for a page and position 13 does not.
        if (loading || endReached || IncrementalLoadingTrigger != 1 || IncrementalLoadingThreshold <= 0
                || !(datos instanceof ISupportIncrementalLoading)
                || boundPosition < datos.size() - 1 - IncrementalLoadingThreshold)
            return;
        loading = true;
        final ISupportIncrementalLoading source = (ISupportIncrementalLoading) datos;
        // The current size is passed as the offset where the next page starts.
        final int offset = datos.size();
        incrementalThread = new Thread() {
            @Override
            public void run() {
                // Kept so the Runnable below can compare against this thread, because inside it
                // `this` is the Runnable.
                final Thread self = this;
                ArrayList<?> items = null;
                try {
                    // A page that throws is treated like an empty one and ends paging.
                    items = source.LoadMoreItemsAsync(offset);
                } catch (Exception ignored) {
                }
                final ArrayList<?> result = items;
                post(new Runnable() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void run() {
                        // The result is dropped if stopLoading interrupted this thread, another
                        // thread took its place, or reload swapped in a different list.
                        if (self.isInterrupted() || incrementalThread != self || datos != source)
                            return;
                        incrementalThread = null;
                        loading = false;
                        // An empty or failed page ends paging until the next reload resets
                        // endReached.
                        if (result == null || result.isEmpty()) {
                            endReached = true;
                            return;
                        }
                        // The old size is the first inserted index. For example, 20 rows plus a
                        // 10-item page report rows 20 to 29 as inserted.
                        int start = datos.size();
                        datos.addAll((ArrayList<Object>) result);
                        if (getAdapter() != null)
                            getAdapter().notifyItemRangeInserted(start, result.size());
                    }
                });
            }
        };
        incrementalThread.setPriority(Thread.MIN_PRIORITY);
        incrementalThread.start();
    }

    /**
     * Binding items are collected once, when the holder is created, by walking the row
     * depth-first. Only views that are not ViewGroups are added, so a container that implements
     * IBindingItem is skipped.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        ArrayList<IBindingItem> items = new ArrayList<IBindingItem>();

        RowHolder(View row) {
            super(row);
            collect(row);
        }

        private void collect(View view) {
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++)
                    collect(group.getChildAt(i));
            } else if (view instanceof IBindingItem) {
                items.add((IBindingItem) view);
            }
        }
    }

    class BindingAdapter extends RecyclerView.Adapter<RowHolder> {

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The parent is passed so the row's layout params resolve, but the row is not attached
            // here; the RecyclerView does that.
            final View row = LayoutInflater.from(parent.getContext()).inflate(ItemView, parent, false);
            final RowHolder holder = new RowHolder(row);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time because the holder is reused for other
                    // rows. NO_POSITION, which occurs while the data is changing, is ignored.
                    int position = holder.getAdapterPosition();
                    if (itemClickListener != null && position != RecyclerView.NO_POSITION)
                        itemClickListener.onClick(v, position);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            for (IBindingItem item : holder.items) {
                try {
                    // Each item gets the element's path, for example key "items" at position 3
                    // gives "items[3]". An item that throws is skipped so the rest still bind.
                    item.setBindingContext(BindindContext + "[" + position + "]", null);
                } catch (Exception ignored) {
                }
            }
            // The listener is called only when the row root is a ViewGroup.
            if (itemScrolledListener != null && holder.itemView instanceof ViewGroup)
                itemScrolledListener.onBindItem((ViewGroup) holder.itemView, position);
            // Every bind may start the next page, so scrolling near the end pages in more rows.
            maybeLoadMore(position);
        }

        @Override
        public int getItemCount() {
            // The count is read live, so appended elements appear once the insertion is notified.
            return datos == null ? 0 : datos.size();
        }
    }
}
