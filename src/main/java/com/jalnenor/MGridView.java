/*
 * Shows a list from a data-binding context as a grid. Each item gets a BaseAdapterAux row whose
 * IBindingItem views are bound to the path "context[index]". On attach it finds the
 * IBindingContentProvider through the context, does a full rebind with "[ALL]" and listens for
 * data-context changes. The string UpdateBinding resolves the provider object, and the object
 * UpdateBinding picks the list and installs a new adapter. Its own scroll listener saves the
 * scroll position for restoring after a rebind and, when incremental loading is on, starts a
 * background thread near the end of the data; IncrementalRunnable then appends the results on the
 * UI thread. The loading flag and incrementalThread are shared state: a full rebind, a new adapter
 * or a detach interrupts the current thread, so late results are dropped.
 */
package com.jalnenor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("rawtypes")
public class MGridView extends GridViewWithHeaderAndFooter implements IBindingItem, IBindable {

	/**
	 * A Thread that will be responsible to retrieve the data.
	 */
	private Thread incrementalThread;
	/**
	 * Remember for the context that we obtained the BindingContext from
	 */
	private IBindingContentProvider activity;
	/**
	 * Binding path of the grid's data; incoming paths are compared with it so only changes to this
	 * path rebind, and it is the prefix of each row's context.
	 */
	private String BindindContext = null;
	/**
	 * Bind String cache
	 */
	private String binding = null;
	/**
	 * Adapter passed to setAdapter from outside; while non-null, getAdapter returns it instead of
	 * the superclass adapter, and detach keeps it.
	 */
	ListAdapter userAdapter;
	/**
	 * The list currently shown; for a bound adapter it is the same list object the BaseAdapterAux
	 * holds, so items appended here are seen by the adapter.
	 */
	ArrayList<Object> datos;
	private OnListChange mOnListChange;
	private OnLoadingListener _OnLoadingListener;
	/**
	 * Sentinel stored in binding for a bare "{Binding}", meaning the provider object itself is the
	 * list.
	 */
	final String empty = "empty";
	/**
	 * Incremental loading runs only when the trigger is 1 and the threshold is above zero; the
	 * threshold counts items left beyond the visible ones.
	 */
	public int IncrementalLoadingThreshold = -1;
	public int IncrementalLoadingTrigger = -1;
	private int MaxWidthColumnAutoFit = 1;
	/**
	 * Layout inflated for each row when no reusable row is given.
	 */
	private int ItemView = android.R.layout.two_line_list_item;

	public void setIncrementalLoadingTrigger(int IncrementalLoadingTrigger) {
		this.IncrementalLoadingTrigger = IncrementalLoadingTrigger;
	}

	public int computeVerticalScrollOffset() {
		return super.computeVerticalScrollOffset();
	}

	AysncDataListener mAysncDataListener = null;

	/**
	 * Alternative to a list that loads itself: when set, the load thread calls onDataRequest off
	 * the UI thread, then onDataRecived is posted to the UI thread.
	 */
	public interface AysncDataListener {
		public void onDataRequest();

		public void onDataRecived();
	}

	/**
	 * Called from getView after a row's items are bound, for every row shown or reused.
	 */
	public interface OnListChange {
		public void onRowEnter(View v, int pos);
	}

	public MGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// this goes as second thing always
		Init(attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Set before the first UpdateBinding, which returns early while this flag is false.
		attachedToWindow = true;
		if (!isInEditMode()) {
			try {
				// The provider is the context itself or up to two ContextWrapper levels below it;
				// if no level casts, the outer catch skips the rebind and activity keeps its
				// previous value.
				try {
					activity = (IBindingContentProvider) getContext();
				} catch (Exception e) {
					try {
						activity = (IBindingContentProvider) ((ContextWrapper) getContext()).getBaseContext();
					} catch (Exception e2) {
						activity = (IBindingContentProvider) ((ContextWrapper) ((ContextWrapper) getContext()).getBaseContext()).getBaseContext();
					}
				}
				UpdateBinding(BindindContext, "[ALL]");
			} catch (Exception e) {
			}
			try {
				// If activity is null this throws and is ignored, and the grid then gets no
				// data-context updates.
				activity.addOnDataContextChange(dataContextChanged);
			} catch (Exception e) {
			}
			// The internal listener goes to the superclass; setOnScrollListener here only stores
			// the caller's listener, which this one forwards to.
			super.setOnScrollListener(onScrollListener);
		}
	}

	/**
	 * Display size in pixels; before API 13 it uses the older width and height getters.
	 */
	@SuppressLint("NewApi")
	public Point getScreenSize() {
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
		} else {
			size.set(display.getWidth(), display.getHeight());
		}
		return size;
	}

	@Override
	protected void onDetachedFromWindow() {
		try {
			// Mirrors the registration on attach, so the provider stops calling a detached grid.
			activity.removeOnDataContextChange(dataContextChanged);
		} catch (Exception e) {
		}
		activity = null;
		try {
			// A bound adapter is disposed: its list is replaced with an empty one and each row's
			// executor is shut down.
			if (getAdapter() != null && getAdapter() instanceof BaseAdapterAux) {
				((BaseAdapterAux) getAdapter()).dispose();
			}
		} catch (Exception e) {
		}
		try {
			// An adapter set in code is kept, as onAttachedToWindow rebuilds only a bound one.
			if (userAdapter == null)
				super.setAdapter(null);
		} catch (Exception e) {
		}
		try {
			super.setOnScrollListener(null);
		} catch (Exception e) {
		}
		// incrementalThread
		if (incrementalThread != null) {
			// Interrupting makes a pending IncrementalRunnable drop its batch, and the null below
			// marks no load as current.
			incrementalThread.interrupt();
		}
		incrementalThread = null;
		attachedToWindow = false;
		// The row listener is cleared, so one set before detaching must be set again after
		// reattaching.
		mOnListChange = null;
		super.onDetachedFromWindow();
	}

	/**
	 * Each attribute is read in its own try, so a missing or malformed one keeps its default and
	 * does not stop the others.
	 */
	private void Init(AttributeSet attrs) {
		try {
			TypedArray a = getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.background, android.R.attr.text});
			a.recycle();
			a = getContext().obtainStyledAttributes(attrs, R.styleable.Binds);
			try {
				String data = a.getString(R.styleable.Binds_BindingContext);
				// Only values in braces are bindings: "{Binding Items}" loses "Binding" and the
				// braces and trims to "Items". A missing attribute gives null, and the resulting
				// exception is swallowed.
				if (data.startsWith("{")) {
					String context;
					context = data.toString().replace("Binding", "").replace("{", "").replace("}", "").trim();
					setBindingContext(context, null);
				}
			} catch (Exception e) {
			}
			try {
				String data = a.getString(R.styleable.Binds_Binding);
				if (data.startsWith("{")) {
					binding = data.toString().replace("Binding", "");
					binding = binding.replace("{", "");
					binding = binding.replace("}", "");
					binding = binding.trim();
					// A bare "{Binding}" trims to an empty string and is stored as the sentinel,
					// so the provider object is used directly as the list.
					if (binding.length() == 0) {
						binding = empty;
					}
				}
			} catch (Exception e) {
			}
			try {
				ItemView = a.getResourceId(R.styleable.Binds_BindingLayoutItem, ItemView);
				setItemView(ItemView);
			} catch (Exception e) {
			}
			try {
				// Absent attributes give -1, which keeps incremental loading off.
				IncrementalLoadingThreshold = a.getInt(R.styleable.Binds_IncrementalLoadingThreshold, -1);
				IncrementalLoadingTrigger = a.getInt(R.styleable.Binds_IncrementalLoadingTrigger, -1);
			} catch (Exception e) {
			}
			try {
				MaxWidthColumnAutoFit = a.getInt(R.styleable.Binds_MaxWidthColumnAutoFit, -1);
			} catch (Exception e) {
			}
			a.recycle();
		} catch (Exception e) {
		}
	}

	/**
	 * Re-sets the current adapter so the grid requests its rows again, now inflated from the new
	 * layout.
	 */
	public void setItemView(int ItemView) {
		this.ItemView = ItemView;
		super.setAdapter(getAdapter());
	}

	/**
	 * Before API 11 the count is estimated as grid width over the first child's measured width,
	 * e.g. 720 / 240 = 3; with no children or a zero width it returns AUTO_FIT.
	 */
	public int getNumColumnsCompat() {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        return getNumColumnsCompat11();
	    } else {
	        int columns = 0;
	        int children = getChildCount();
	        if (children > 0) {
	            int width = getChildAt(0).getMeasuredWidth();
	            if (width > 0) {
	                columns = getWidth() / width;
	            }
	        }
	        return columns > 0 ? columns : AUTO_FIT;
	    }
	}

	@SuppressLint("NewApi")
	private int getNumColumnsCompat11() {
	    return getNumColumns();
	}
	public int getItemView() {
		return ItemView;
	}

	/**
	 * An assignment rebinds fully only when it hits this grid's path. An update passes its data
	 * on, so UpdateBinding refreshes just the visible rows' contexts unless the data is empty or
	 * "[ALL]".
	 */
	private final IBindingContentProvider.DataContextChange dataContextChanged = new IBindingContentProvider.DataContextChange() {

		@Override
		public void onAsign(String BindingPath) {
			try {
				if (BindingPath.equals(BindindContext)) {
					UpdateBinding(BindingPath, "[ALL]");
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void onUpdate(String BindingPath, String data) {
			try {
				UpdateBinding(BindingPath, data);
			} catch (Exception e) {
			}
		}

	};

	public void setAsyncDataListener(AysncDataListener ayncDataListener) {
		mAysncDataListener = ayncDataListener;
	}

	/**
	 * Deletes act only through a BaseAdapterAux; with any other adapter they do nothing.
	 */
	public void delete(Object data, boolean animate) {
		if (getAdapter() != null) {
			if (getAdapter() instanceof BaseAdapterAux) {
				((BaseAdapterAux) getAdapter()).delete(data, animate);
			}
		}
	}

	public void delete(int index, boolean animate) {
		if (getAdapter() != null) {
			if (getAdapter() instanceof BaseAdapterAux) {
				((BaseAdapterAux) getAdapter()).delete(index, animate);
			}
		}
	}

	/**
	 * Rows keep a ViewHolder in their tag holding the IBindingItem views found when the row was
	 * inflated.
	 */
	public class BaseAdapterAux extends BaseAdapter {

		ArrayList<Object> datos;

		public class ViewHolder {
			ArrayList<IBindingItem> items;
			CheckBox chk;
			FrameLayout content;
			/**
			 * One single-thread executor per row; clear shuts it down, and executorShutdownNow
			 * cancels its tasks and replaces it with a fresh one.
			 */
			public ExecutorService executor = Executors.newFixedThreadPool(1);

			public void clear() {
				content = null;
				chk = null;
				executor.shutdownNow();
			}

			public ExecutorService executorShutdownNow() {
				try {
					executor.shutdownNow();
					executor = Executors.newFixedThreadPool(1);
				} catch (Exception e) {
				}
				return executor;
			}
		}

		/**
		 * Swaps in an empty list, clears and untags each child row of the grid, then notifies so
		 * the grid shows nothing. A child without a ViewHolder throws and is skipped.
		 */
		public void dispose() {
			datos = new ArrayList<Object>();
			for (int b = 0, max = getChildCount(); b < max; b++) {
				try {
					((ViewHolder) getChildAt(b).getTag()).clear();
					getChildAt(b).setTag(null);
				} catch (Exception e) {
				}
			}
			notifyDataSetChanged();
		}

		public BaseAdapterAux(ArrayList<Object> datos) {
			this.datos = datos;
		}

		@Override
		public int getCount() {
			return datos.size();
		}

		@Override
		public Object getItem(int arg0) {
			return datos.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// Ids are positions, so they shift when an item is deleted.
			return arg0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			return getView(pos, convertView, parent, ItemView);
		}

		public View getView(int pos, View contentView, ViewGroup parent, int res) {
			ViewGroup v = (ViewGroup) contentView;
			ViewHolder holder = null;
			// A recycled row is reused only when it carries a holder; otherwise a new row is
			// inflated and its bindable views are collected once.
			if (v != null) {
				holder = (ViewHolder) v.getTag();
			}
			if (holder == null) {
				LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent, so the layout params of the root of res are not
				// applied.
				v = (ViewGroup) vi.inflate(res, null);
				holder = new ViewHolder();
				holder.items = collectBindingItems(v);
				// Guarda directamente el elemento
				v.setTag(holder);
			}
			// Runs for new and recycled rows alike, since a recycled row still points at its old
			// position.
			setBindingContext(v, pos);
			if (mOnListChange != null) {
				mOnListChange.onRowEnter(v, pos);
			}
			return v;
		}

		/**
		 * Depth-first walk: a ViewGroup is searched but never added itself, even if it is an
		 * IBindingItem, and only leaf IBindingItem views are returned. An exception ends the walk
		 * at that level and keeps what was found so far.
		 */
		public ArrayList<IBindingItem> collectBindingItems(View mainChild) {
			ArrayList<IBindingItem> childs = new ArrayList<IBindingItem>();
			try {
				if (mainChild instanceof ViewGroup) {
					ViewGroup views = (ViewGroup) mainChild;
					int l = views.getChildCount();
					for (int b = 0; b < l; b++) {
						// If the child is a container.
						childs.addAll(collectBindingItems(views.getChildAt(b)));
					}
				} else if (mainChild instanceof IBindingItem) {
					childs.add((IBindingItem) mainChild);
				}
			} catch (Exception e) {
			}
			return childs;
		}

		public void setBindingContext(View view, int pos) {
			ViewHolder holder = (ViewHolder) view.getTag();
			for (int i = 0, length = holder.items.size(); i < length; i++) {
				try {
					// Context "Items" at position 3 gives "Items[3]"; a failing item is skipped so
					// the rest still bind.
					holder.items.get(i).setBindingContext(BindindContext + "[" + pos + "]", null);
				} catch (Exception e) {
				}
			}
		}

		public void delete(Object data, boolean animate) {
			// indexOf matches by equals and takes the first match; a missing item gives -1.
			int i = datos.indexOf(data);
			delete(i, animate);
		}

		public void delete(int index, boolean animate) {
			// An item that is not in the list (index -1) leaves it as it is.
			if (index > -1) {
				datos.remove(index);
				notifyDataSetChanged();
			}
		}

		@Override
		public void notifyDataSetChanged() {
			// Before the views refresh, asks for a rebind with the row binding path; UpdateBinding
			// acts only when that path equals the grid's context.
			UpdateBinding(binding, "[ALL]");
			super.notifyDataSetChanged();
		}
	}

	private boolean attachedToWindow = false;

	/**
	 * Returns the flag kept by the attach and detach callbacks instead of the superclass value.
	 */
	@Override
	public boolean isAttachedToWindow() {
		return attachedToWindow;
	}

	@SuppressLint("NewApi")
	@Override
	public Object UpdateBinding(String BindingPath, String data) {
		try {
			if (isInEditMode()) {
				ArrayList<Object> datos = new ArrayList<Object>();
				for (int i = 0; i < 20; i++) {
					datos.add(new Object());
				}
				BaseAdapterAux adapter = new BaseAdapterAux(datos);
				super.setAdapter(adapter);
				return false;
			}
			if (!isAttachedToWindow()) {
				return false;
			}
			if (BindingPath.equals(BindindContext)) {
				if (data == null || "".equals(data) || "[ALL]".equals(data)) {
					if (incrementalThread != null) {
						incrementalThread.interrupt();
					}
					incrementalThread = null;
					loading = false;
					Object provider;
					if (BindindContext == null) {
						provider = activity.getDefaultDataContext().get(((IBindable) getParent()).getBindingContext());
					} else {
						provider = activity.getDefaultDataContext().get(BindindContext);
					}
					// The list is read from the provider through the row binding path and a new
					// adapter replaces the old one.
					return UpdateBinding(provider, binding);
				} else {
					try {
						// Child i shows item index + i, e.g. with first visible position 12, child
						// 2 is bound to item 14.
						int index = getFirstVisiblePosition();
						View view = getChildAt(0);
						for (int i = 0; view != null; i++, view = getChildAt(i)) {
							if (getAdapter() != null) {
								if (getAdapter() instanceof BaseAdapterAux) {
									((BaseAdapterAux) getAdapter()).setBindingContext(getChildAt(i), index + i);
								}
							}
						}
					} catch (Exception e) {
					}
					return false;
				}
			}
		} catch (ClassCastException ex) {
			// A bound value that is not an ArrayList ends here, and the grid keeps its current
			// adapter.
			Log.e("MListView", "Context or binding cannot be cast as ArrayList : " + ex.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object UpdateBinding(Object obj, String data) {
		if (binding == null || binding.equals(empty)) {
			datos = (ArrayList) obj;
		} else {
			datos = (ArrayList) Tools.getValueOf(obj, binding);
		}
		if (datos == null) {
			return false;
		} else {
			int indicePosicion_Anterior = this.indicePosicion_Anterior;
			BaseAdapterAux adapter = new BaseAdapterAux(datos);
			super.setAdapter(adapter);
			// -1 means no position has been saved yet, so no selection is made.
			if (indicePosicion_Anterior > -1) {
				try {
					setSelection(indicePosicion_Anterior);
				} catch (Exception e) {
				}
			}
			return obj;
		}
	}

	/**
	 * Records the caller's adapter as userAdapter; an ItemsAdapter's item list becomes datos so
	 * incremental loading appends to it.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		// A new adapter supersedes a load still running for the old one, as a full rebind does.
		if (incrementalThread != null) {
			incrementalThread.interrupt();
		}
		incrementalThread = null;
		loading = false;
		userAdapter = adapter;
		super.setAdapter(adapter);
		if (adapter instanceof Tools.OS.ItemsAdapter) {
			// Hacerlo asi podria venir bien para actualizar el array.
			datos = ((Tools.OS.ItemsAdapter) adapter).getItemsList();
		}
		// Runs the load check once now, so a short list can start loading without waiting for a
		// scroll.
		if (IncrementalLoadingTrigger == 1 && IncrementalLoadingThreshold > 0) {
			onScrollListener.onScroll(this, getFirstVisiblePosition(), getLastVisiblePosition(), getCount());
		}
	}

	@SuppressWarnings("unchecked")
	public BaseAdapter getAdapter() {
		return (userAdapter != null ? (BaseAdapter) userAdapter : (BaseAdapter) super.getAdapter());
	}

	OnScrollListener custom;

	/**
	 * The listener is only stored; the internal listener installed on attach forwards to it
	 * through own.
	 */
	@Override
	public void setOnScrollListener(android.widget.AbsListView.OnScrollListener l) {
		custom = l;
	}

	/**
	 * Forwards to the caller's listener and, when the list is not empty, saves the first visible
	 * position and its top offset in pixels for restoring after a rebind.
	 */
	AbsListView.OnScrollListener own = new OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (custom != null) {
				custom.onScrollStateChanged(view, scrollState);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (custom != null) {
				custom.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
			if (totalItemCount != 0) {
				try {
					indicePosicion_Anterior = getFirstVisiblePosition();
					View v = getChildAt(0);
					pxPosicion_Anterior = (v == null) ? 0 : v.getTop();
				} catch (Exception e) {
				}
			}
		}
	};

	/**
	 * True from the start of an incremental load until its results are applied or it fails;
	 * further loads wait meanwhile.
	 */
	private boolean loading = false;
	/**
	 * Listens to the scroll event to fire the IncrementalLoading
	 * 
	 */
	private android.widget.AbsListView.OnScrollListener onScrollListener = new OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// When the user starts dragging, the focused view of a FragmentActivity context loses
			// focus; other contexts fail the cast and are ignored.
			if (SCROLL_STATE_TOUCH_SCROLL == scrollState) {
				try {
					View curentFocus = ((FragmentActivity) getContext()).getCurrentFocus();
					if (curentFocus != null) {
						curentFocus.clearFocus();
					}
				} catch (Exception e) {
				}
			}
			try {
				own.onScrollStateChanged(view, scrollState);
			} catch (Exception e) {
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			own.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			// Loads when idle and enabled, when the items from the first visible one onward number
			// at most the threshold plus the visible count, and when a source exists. E.g. total
			// 50, visible 8, threshold 5: first 38 gives 12 <= 13 and loads, while first 36 gives
			// 14 and waits.
			if (loading == false && IncrementalLoadingTrigger == 1 && IncrementalLoadingThreshold > 0 && (totalItemCount - firstVisibleItem) <= (IncrementalLoadingThreshold + visibleItemCount) && ((datos != null && datos instanceof ISupportIncrementalLoading) || mAysncDataListener != null)) {
				try {
					// Set before the thread starts, so the scroll events that follow do not start
					// a second load.
					loading = true;
					incrementalThread = new Thread() {
						public void run() {
							try {
								// The listener path takes precedence over the list's own loader;
								// onDataRecived and the flag reset run on the UI thread.
								if (mAysncDataListener != null) {
									try {
										mAysncDataListener.onDataRequest();
										post(new Runnable() {

											@Override
											public void run() {
												try {
													mAysncDataListener.onDataRecived();
												} finally {
													loading = false;
												}
											}
										});
									} catch (Exception e) {
										loading = false;
									}
								} else {
									ISupportIncrementalLoading data = (ISupportIncrementalLoading) datos;
									if (!isInterrupted()) {
										// The offset excludes header views, e.g. a count of 42
										// with 2 headers gives 40.
										ArrayList<?> temp = data.LoadMoreItemsAsync(getHeaderViewCount() > 0 ? getCount() - getHeaderViewCount() : getCount());
										if (!isInterrupted()) {
											// IncrementalRunnable gets this thread so it can check
											// on the UI thread that the load is still current.
											post(new IncrementalRunnable(MGridView.this, temp, this));
										}
									}
								}
							} catch (Exception e) {
								// A failed load ends this one, so the next scroll can ask again. A
								// superseded load leaves the flag to the load that replaced it.
								if (incrementalThread == this) {
									loading = false;
								}
							}
						}
					};
					incrementalThread.setPriority(Thread.MIN_PRIORITY);
					incrementalThread.start();
					// onStartLoading fires for each load, and onInitLoading also fires when the
					// adapter has no items yet.
					if (_OnLoadingListener != null) {
						_OnLoadingListener.onStartLoading();
					}
					if (_OnLoadingListener != null && getAdapter().getCount() == 0) {
						_OnLoadingListener.onInitLoading();
					}
				} catch (Exception e) {
				}
			}
		}
	};

	/**
	 * <code>Runnable</code> for Incremental Loading.
	 * <br> Posted to the view, it appends the loaded items to the data and refreshes the adapter.
	 *
	 */
	public static final class IncrementalRunnable implements Runnable {

		/**
		 * The cache of items
		 */
		protected ArrayList<?> cache;
		/**
		 * the grid affected
		 */
		WeakReference<MGridView> listRef;
		/**
		 * The thread that owns the data.
		 */
		WeakReference<Thread> t;

		/**
		 * creates the new IncrementalRunnable
		 *
		 * @param list  the grid to affect
		 * @param cache the cache to add
		 */
		protected IncrementalRunnable(MGridView list, ArrayList<?> cache, Thread t) {
			this.cache = cache;
			// Weak references keep a posted runnable from holding the grid or the finished thread
			// alive.
			this.listRef = new WeakReference<MGridView>(list);
			this.t = new WeakReference<Thread>(t);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			MGridView list = listRef.get();
			Thread thread = t.get();
			if (list != null) {
				try {
					// A superseded load (interrupted on detach, on a new adapter and on every full
					// rebind) is no longer the grid's load; its thread may even be collected
					// already. Its batch returns here without touching the data.
					if (thread == null || thread != list.incrementalThread || thread.isInterrupted()) {
						return;
					}
					// A null batch means no more data: onEndLoading fires, nothing is appended,
					// and the finally clears the flag.
					if (cache == null) {
						if (list._OnLoadingListener != null) {
							list._OnLoadingListener.onEndLoading();
						}
						return;
					}
					int cacheSize = cache.size();
					if (thread != null) {
						if (thread.isInterrupted()) {
							return;
						}
					}
					// Appends to the list the adapter reads, so the notify below shows the new
					// items.
					list.datos.addAll(cache);
					if (thread != null) {
						if (thread.isInterrupted()) {
							return;
						}
					}
					if (thread != null) {
						if (thread.isInterrupted()) {
							return;
						}
					}
					if (list.getAdapter() != null) {
						list.getAdapter().notifyDataSetChanged();
					}
					if (thread != null) {
						if (thread.isInterrupted()) {
							return;
						}
					}
					// onDataRecived fires only for a non-empty batch.
					if (list._OnLoadingListener != null) {
						if (cacheSize > 0) {
							list._OnLoadingListener.onDataRecived();
						}
					}
					list.loading = false;
				} finally {
					// A superseded load must not clear the flag of the load that replaced it.
					if (list.incrementalThread == null || list.incrementalThread == thread) {
						list.loading = false;
					}
				}
			}
		}
	}

	@Override
	public String getBindingContext() {
		return BindindContext;
	}

	/**
	 * A changed path is stored and UpdateBinding is called with an empty path and empty data;
	 * while detached, as during Init, that returns at once, and attaching does the full rebind. An
	 * unchanged path does nothing.
	 */
	@Override
	public void setBindingContext(String BindingContext, Object data) {
		if (!BindingContext.equals(BindindContext)) {
			BindindContext = BindingContext;
			try {
				UpdateBinding("", "");
			} catch (Exception e) {
			}
		}
	}

	public void setOnLoadingListener(OnLoadingListener OnLoadingListener) {
		_OnLoadingListener = OnLoadingListener;
	}

	/**
	 * For a list-driven load, onStartLoading (and onInitLoading on an empty adapter) fire at the
	 * start, onDataRecived after a non-empty batch, and onEndLoading when the load returns no
	 * batch.
	 */
	public interface OnLoadingListener {

		void onInitLoading();

		void onStartLoading();

		void onDataRecived();

		void onEndLoading();
	}

	public void setOnListChange(OnListChange onListChange) {
		mOnListChange = onListChange;
	}
	
	private int anchoColumna= -1;
	private int numColumnas=1;
	/**
	 * Takes the minimum column width in dp and stores pixels, e.g. 120 dp at density 2.0 gives 240
	 * px.
	 */
	public void setMinAnchoColumna(int ancho){
		this.anchoColumna= (((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ancho, getResources().getDisplayMetrics())));
	}
	

	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		 super.onSizeChanged(xNew, yNew, xOld, yOld);
		 // The column count is the measured width over the stored width, e.g. 1080 / 240 = 4 with
		 // the remainder dropped, applied later on the UI thread. A stored width of 0 makes the
		 // division throw, and the grid falls back to one column.
		 if(anchoColumna>-1){
			 try {
				numColumnas= (this.getMeasuredWidth() / anchoColumna);
				post(new Runnable() {
					
					@Override
					public void run() {
						setNumColumns(numColumnas);
						if(getAdapter()!=null){
							getAdapter().notifyDataSetChanged();
						}
					}
				});
			} catch (Exception e) {
				setNumColumns(1);
			}
		 }
	}
	
	/**
	 * Reads no attributes, unlike the other constructors, so binding and incremental loading keep
	 * their defaults.
	 */
	public MGridView(Context context) {
		super(context);
	}

	public MGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// this goes as second thing always
		Init(attrs);
	}

	/**
	 * Saved by the scroll listener; -1 until a scroll over a non-empty list, then the position
	 * selected again after a rebind.
	 */
	int indicePosicion_Anterior = -1;
	int pxPosicion_Anterior = 0;
}
