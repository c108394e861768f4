/*
 * A Spinner whose rows come from a list held in a named data context, which it reads through an
 * IBindingContentProvider found from its Context. Init reads XML attributes for the context name,
 * a property path and the row and dropdown layouts. On attach it finds the provider, loads the
 * list, installs a BaseAdapterAux and registers a listener that reloads when that context is
 * assigned or updated. On detach it unregisters and drops the bound adapter. For each row the
 * adapter inflates a layout, collects the IBindingItem views inside it and gives each one a
 * context path built from the spinner's context, the property and the row index.
 */
package com.jalnenor;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MSpinner extends Spinner implements IBindingItem,IBindable {

    /**
     * Name of the data-context entry this spinner reads; UpdateBinding only reloads when the id it
     * is given equals this name.
     */
    private String BindindContext = null;
    /**
     * Property path applied to the context object to reach the list; null or the "empty" marker
     * means the context object itself is the list.
     */
    private String binding = null;
    private IBindingContentProvider activity;
    /**
     * Marker that Init stores when an attribute like "{Binding}" names no property or context.
     */
    final String empty = "empty";
    /**
     * Rows shown by the adapter; each reload replaces the reference instead of filling it, and the
     * adapter always reads the current field.
     */
    ArrayList<Object> datos = new ArrayList<Object>();;
    /**
     * Row and dropdown layouts, replaced by the BindingLayout and BindingLayoutItem attributes
     * when they are set.
     */
    private int SpinnerView = android.R.layout.simple_spinner_item;
    private int DropDownView = android.R.layout.simple_spinner_dropdown_item;
    public static int id_adapter = 0;
    public MSpinner(Context context) {
        super(context);
    }

    public MSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(attrs);
    }

    public MSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init(attrs);
    }

    /**
     * Own attach flag, returned by the isAttachedToWindow override below; UpdateBinding returns
     * early while it is false, so binding set before attach only stores names.
     */
    private boolean attachedToWindow = false;

    @Override
    public boolean isAttachedToWindow() {
        return attachedToWindow;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            attachedToWindow = true;
            // the provider may be the context itself or hidden behind up to two wrappers
            resolve: {
                try {
                    activity = (IBindingContentProvider)getContext();
                } catch (Exception e) {
                    try {
                        activity = (IBindingContentProvider)((ContextWrapper)getContext()).getBaseContext();
                    } catch (Exception e2) {
                        try {
                            activity = (IBindingContentProvider)((ContextWrapper) ((ContextWrapper)getContext()).getBaseContext()).getBaseContext();
                        } catch (Exception e3) {
                            break resolve;
                        }
                    }

                }
                try {
                    // "[ALL]" makes the first load install a fresh adapter over the current list.
                    UpdateBinding(BindindContext,"[ALL]");
                } catch (Exception e) {
                }
            }
            try {
                activity.addOnDataContextChange(dataContextChanged);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            // Swallowed so a detach without a resolved provider still finishes.
            activity.removeOnDataContextChange(dataContextChanged);
        } catch (Exception e) {
        }
        // Clearing the provider together with the flag below makes any later UpdateBinding return
        // before it touches the provider.
        activity = null;
        // Only the bound adapter is dropped; onAttachedToWindow rebuilds it. One set in code stays.
        if (getAdapter() instanceof BaseAdapterAux)
            setAdapter(null);
        attachedToWindow = false;
        super.onDetachedFromWindow();
    }

    /**
     * Parses the attributes: a value such as "{Binding people}" loses "Binding" and the braces and
     * is trimmed to "people"; "{Binding}" becomes "" and then "empty". Values not starting with
     * "{" are ignored, and an absent attribute yields null, whose startsWith throws and is caught,
     * leaving the default.
     */
    private void Init(AttributeSet attrs) {
        try {
            TypedArray a = getContext().obtainStyledAttributes(attrs,new int[]{android.R.attr.background,
                    android.R.attr.text});
            try {

                a = getContext().obtainStyledAttributes(attrs, R.styleable.Binds);
                {
                    try {
                        String data = a.getString(R.styleable.Binds_BindingContext);
                        if (data.startsWith("{")) {
                            String BindingContext=data.toString().replace("Binding", "")
                                    .replace("{", "").replace("}", "").trim();
                            if (BindingContext.length() == 0) {
                                BindingContext = "empty";
                            }
                            // Before attach this only records the name, because UpdateBinding does
                            // nothing until the view is attached.
                            setBindingContext(BindingContext, null);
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
                            if (binding.length() == 0) {
                                binding = "empty";
                            }
                        }
                    } catch (Exception e) {
                    }
                    try {
                        // getResourceId returns the platform layout when the attribute is absent.
                        SpinnerView = a.getResourceId(R.styleable.Binds_BindingLayout, android.R.layout.simple_spinner_item);
                    } catch (Exception e) {
                    }
                    try {
                        DropDownView = a.getResourceId(R.styleable.Binds_BindingLayoutItem, android.R.layout.simple_spinner_dropdown_item);
                        // Goes through the setter, which asks for a reload; that is a no-op here
                        // because the view is not yet attached.
                        setDropDownView(DropDownView);
                    } catch (Exception e) {
                    }
                    a.recycle();
                }
            } catch (Exception e) {
            }
            a.recycle();
        } catch (Exception e) {
        }
    }


    /**
     * Once attached, the reload installs a new adapter so open dropdowns use the new layout.
     */
    public void setDropDownView(int r) {
        DropDownView = r;
        UpdateBinding();
    }
    public int getDropDownView() {
        return DropDownView;
    }

    /**
     * No reload: the adapter reads this field only when it inflates, so rows it already holds keep
     * their old layout.
     */
    public void setSpinnerView(int r) {
        SpinnerView = r;
    }
    public int getSpinnerView() {
        return SpinnerView;
    }

    public Object UpdateBinding()
    {
      // "[ALL]" makes UpdateBinding(String, String) install a new adapter.
      return UpdateBinding(BindindContext,"[ALL]");
    }

    /**
     * Every path returns false. In edit mode it shows one placeholder row; otherwise it needs the
     * view attached and id equal to the context name. It then fetches the context object, applies
     * the property path and casts the result to ArrayList, so a value of any other type throws and
     * is swallowed.
     */
    @Override
    public Object UpdateBinding(String id,String bind) {
        try {
            if (isInEditMode()) {
                datos.clear();
                for (int i=0;i<1;i++)
                {
                    datos.add(new Object());
                }
                BaseAdapterAux adapter = new BaseAdapterAux();
                super.setAdapter(adapter);
                return false;
            } else {
                if (!isAttachedToWindow()) {
                    return false;
                }

                // Updates for other contexts fall through to the final return.
                if (id.equals(BindindContext) == true)
                {
                    Object evaluator = activity.getDefaultDataContext().get(BindindContext==null?((IBindable)getParent()).getBindingContext(): BindindContext);
                    if (binding == null || binding.equals(empty)) {
                        datos=(ArrayList<Object>) evaluator;
                    } else {
                        datos = (ArrayList<Object>) Tools.getValueOf(evaluator,binding);
                    }
                    // The adapter is left as is; since getCount reads datos, it reports zero rows
                    // once it next queries the count.
                    if(datos==null)
                        return false;
                    // A property update refreshes the rows of the adapter in place, keeping the
                    // user's pick; "[ALL]" (attach, a new assignment) installs a new adapter.
                    if (getAdapter() instanceof BaseAdapterAux && !"[ALL]".equals(bind)) {
                        ((BaseAdapterAux) getAdapter()).notifyDataSetChanged();
                        return false;
                    }
                    BaseAdapterAux adapter = new BaseAdapterAux();
                    super.setAdapter(adapter);
                    // Installing a new adapter drops the user's current pick, unlike the in-place
                    // refresh above.
                    adapter.notifyDataSetChanged();

                }

            }

        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public Object UpdateBinding(Object data,String id) {
        return null;
    }

    @Override
    public void setBindingContext(String BindingContext,Object data) {
        if (!BindingContext.equals(this.BindindContext)) {
            this.BindindContext = BindingContext;
            try {
                UpdateBinding("","");
            } catch (Exception e) {
            }
        }
    }

    @Override
    public String getBindingContext() {
        return BindindContext;
    }
    /**
     * Adapters set here are kept on detach, because onDetachedFromWindow only clears a
     * BaseAdapterAux.
     */
    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(adapter);
    }

    /**
     * Reads the spinner's fields live (datos, layouts, binding, context name), so an in-place
     * notifyDataSetChanged shows a replaced list.
     */
    public class BaseAdapterAux extends BaseAdapter {
        @Override
        public int getCount() {
            return datos == null ? 0 : datos.size();
        }
        @Override
        public Object getItem(int arg0) {
           // Indexes the current list directly; a position outside it throws.
           return datos.get(arg0);
        }
        @Override
        public long getItemId(int arg0) {
            // Row ids are positions, so they change when the list is reordered.
            return arg0;
        }

        private ViewHolder holder = null;
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getView(position,convertView,parent,SpinnerView);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // -1 selects BaseAdapter's default, which calls getView and so draws the dropdown with
            // the row layout.
            if (DropDownView == -1) {
                return super.getDropDownView(position, convertView, parent);
            }
            return getView(position,convertView,parent,DropDownView);
        }

        /**
         * A convertView whose tag is a ViewHolder is reused whatever layout it came from; a tag of
         * another type fails the cast and the view is returned unbound. Otherwise the layout is
         * inflated with no parent, so its root layout parameters are not applied.
         */
        public View getView(int position, View convertView, ViewGroup parent,int Layout) {
            View v = convertView;
            ViewHolder holder = null;

            try {
                holder = v != null ? (ViewHolder) v.getTag() : null;
            } catch (Exception e) {
                return v;
            }
            if (holder == null) {
                try {
                    v = ((LayoutInflater) parent.getContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE)).inflate(Layout, null);

                    // Only the default layout is known to be a TextView, so the placeholder text
                    // is set only then.
                    if (isInEditMode() && SpinnerView==android.R.layout.simple_spinner_item)
                    {
                        ((TextView)v).setText("Spinner");
                    }

                    holder = new ViewHolder();
                    // Binding views are found once per inflated view and kept in its tag for
                    // reuse.
                    holder.items = collectBindingItems(v);

                    v.setTag(holder);
                } catch (Exception e) {
                    return v;
                }
            }

            try {
                // Runs on every call, because a reused view may now show a different position.
                setBindingContext(v, position);
                v.bringToFront();
            } catch (Exception e) {
            }
            return v;
        }

        class ViewHolder {
            ArrayList<IBindingItem> items;
        }

        /**
         * Depth-first: a ViewGroup contributes only its descendants, even if it implements
         * IBindingItem itself, and other views are added only when they implement it.
         */
        public ArrayList<IBindingItem> collectBindingItems(View v)
        {
            ArrayList<IBindingItem> result = new ArrayList<IBindingItem>();
            try {
                if (v instanceof ViewGroup) {
                    ViewGroup view = (ViewGroup)v;
                    int size = view.getChildCount();
                    for (int i = 0; i < size; i++) {
                        result.addAll(collectBindingItems(view.getChildAt(i)));
                    }
                } else if (v instanceof IBindingItem) {
                    result.add((IBindingItem) v);
                }
            } catch (Exception e) {
            }
            return result;
        }

        /**
         * Example: context "Orders", binding "items" and position 2 give "Orders.items[2]"; with
         * no binding it is "Orders[2]". Each item's failure is caught on its own, so the rest
         * still bind.
         */
        private void setBindingContext(View v,int posicion) {
            ViewHolder  holder = (ViewHolder)v.getTag();
            int size = holder.items.size();
            for (int i = 0; i < size; i++) {
                try {
                    if (binding != null && ! binding.equals(empty)) {
                        holder.items.get(i).setBindingContext(BindindContext + "." + binding+"["+posicion +"]",null);
                    }
                    else {
                        holder.items.get(i).setBindingContext(BindindContext+"["+posicion +"]",null);
                    }
                } catch (Exception e) {
                }
            }
        }



    }
    /**
     * onAsign reloads with a new adapter only for this spinner's context; onUpdate forwards every
     * event and relies on UpdateBinding's context check.
     */
    private final IBindingContentProvider.DataContextChange dataContextChanged = new IBindingContentProvider.DataContextChange() {
        @Override
        public void onAsign(String bindingConext) {
            try {
                if (bindingConext.equals(BindindContext)) {
                    UpdateBinding(bindingConext,"[ALL]");
                }
            } catch (Exception e) {
            }
        }
        @Override
        public void onUpdate(String bindingConext, String property) {
            try {
                // Filtering by context happens inside UpdateBinding; a property name other than
                // "[ALL]" keeps the adapter there.
                UpdateBinding(bindingConext, property);
            } catch (Exception e) {
            }
        }
    };
}
