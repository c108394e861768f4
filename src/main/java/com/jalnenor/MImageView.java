/*
 * An ImageView that takes its picture and its click handlers from a data object, found by a
 * context key through an IBindingContentProvider that the view's Context, or up to two levels of
 * its base contexts, implements. Init reads the XML attributes: binding names, load priority,
 * default image, a direct url and clickability. Attach resolves the provider and the context (its
 * own, or the nearest ancestor container's) and binds, while detach undoes every registration and
 * clears the Glide state. UpdateBinding(String) turns a path into an object and
 * UpdateBinding(Object) reads the image property from it, using numeric values as resource ids and
 * loading other strings through Glide. The view can also draw rotated, report a sampled colour and
 * show a blurred copy of another view.
 */
package com.jalnenor;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import com.jalnenor.newblur.Blur;
import com.jalnenor.rounded.RoundedDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * MImageView, ImageView with Data Binding Behavior<br/>
 * It has a default binding property (BindingImage) =&gt; binding data Id<br/>
 * <br/>
 * The binding property could have mor property for add additional behaviors, depeding on the control<br/>
 */
public class MImageView extends ImageView implements IBindingItem, IBindable {

    /**
     * Ancestor container this view added itself to; set only when the context was inherited, so
     * detach knows to remove it.
     */
    IBindableControlContainer container;
    private String binding = null;
    /**
     * Context key resolved against the provider's default data context; it may carry a dotted
     * property and a "[n]" list index.
     */
    private String BindindContext = null;
    /**
     * True only when the BindingContext attribute was written in braces; only then does attach
     * subscribe to data context changes.
     */
    boolean BindingContextFromAttrs = false;

    /**
     * Handlers read from the bound object through onClickSTRING and onLongClickSTRING; custom
     * holds the listener given to setOnClickListener.
     */
    protected MButton.OnLongClickListener onLongClickBind;
    protected MButton.OnClickListener onClickBind;
    protected OnClickListener custom;
    protected OnClickListener GlobalOnClick;
    String onClickSTRING;
    String onLongClickSTRING;

    private OnImageLoadedListener mOnImageLoadedListener;
    private DisplayImageOptions options;

    /**
     * Resource id used as placeholder, error and empty-value image; -1 means none was given.
     */
    private int defaultImage = -1;

    private boolean isAttachedToWindow = false;

    /**
     * @return whether the view is currently attached to a window
     */
    @Override
    public boolean isAttachedToWindow() {
        return isAttachedToWindow;
    }

    /**
     * Executes when is connected to screen
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttachedToWindow = true;
        // Each failed cast falls through to the next base context. If none of the three implements
        // the provider, attach stops here, and the view neither binds nor joins a container.
        try {
            this.activity = (IBindingContentProvider) getContext();
        } catch (Exception ex) {
            try {
                this.activity = (IBindingContentProvider) ((ContextWrapper) getContext()).getBaseContext();
            } catch (Exception ex1) {
                try {
                    this.activity = (IBindingContentProvider) ((ContextWrapper) ((ContextWrapper) getContext()).getBaseContext()).getBaseContext();
                } catch (Exception ex2) {
                    return;
                }
            }
        }
        try {
            // An explicit context is bound at once. The final call below repeats this, and an
            // unchanged remote value is then skipped by the lastURI check.
            if (this.BindindContext != null) {
                if (this.BindingContextFromAttrs)
                    this.activity.addOnDataContextChange(dataContextChanged);
                UpdateBinding(this.BindindContext, this.binding);
            } else {
                // Without its own context the view adopts the first ancestor container whose
                // context is non-empty, and joins that container's binding items.
                ViewParent parent = this.getParent();
                while (parent != null) {
                    if (parent instanceof IBindableControlContainer) {
                        IBindableControlContainer p = ((IBindableControlContainer) parent);
                        if (p.getBindingContext() != null && p.getBindingContext().length() > 0) {
                            this.container = p;
                            p.getBindingItems().add(this);
                            this.BindindContext = p.getBindingContext();
                            break;
                        }
                    }
                    parent = parent.getParent();
                }
            }
        } catch (Exception e) {

        }
        try {
            // Binds with whatever context was found. A null context makes UpdateBinding(String) do
            // nothing.
            UpdateBinding(BindindContext, binding);
        } catch (Exception e) {
        }
    }

    /**
     * Executes when is disconnected from screen
     */
    @Override
    protected void onDetachedFromWindow() {
        isAttachedToWindow = false;
        try {
            // activity is null when attach found no provider; the resulting exception is
            // swallowed.
            this.activity.removeOnDataContextChange(dataContextChanged);
        } catch (Exception ex) {

        }
        this.activity = null;
        if (this.container != null) {
            this.container.getBindingItems().remove(this);
            // The context came from the container; the next attach finds a container again.
            this.BindindContext = null;
        }
        this.container = null;
        this.mOnImageLoadedListener = null;
        // Cancels any pending Glide request so it does not write into a detached view. The
        // cleared image is no longer the last one loaded, so the next attach loads it again.
        com.bumptech.glide.Glide.clear(this);
        lastURI = "";
        // Drops the source of the blur, so setBlurAlpha cannot rebuild it after reattaching until
        // setBlurImage is called again.
        viewPhoto = null;
        // The next bind resolves the handlers again from the bound object.
        onClickBind = null;
        onLongClickBind = null;
        super.onDetachedFromWindow();
    }

    /**
     * ImageView with data binding capabilities, it has a default binding property poiting to its source (BindingImage)<br/>
     * The source is loaded automatically from an url, using the default image as placeholder and on error<br/>
     */
    public MImageView(Context context) {
        super(context);
        // With no attributes Init does nothing, so GlobalOnClick stays null until
        // setOnClickListener builds it.
        Init(null);
    }

    /**
     * ImageView with data binding capabilities, it has a default binding property poiting to its source (BindingImage)<br/>
     * The source is loaded automatically from an url, using the default image as placeholder and on error<br/>
     */
    public MImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(attrs);
    }

    /**
     * ImageView with data binding capabilities, it has a default binding property poiting to its source (BindingImage)<br/>
     * The source is loaded automatically from an url, using the default image as placeholder and on error<br/>
     */
    public MImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init(attrs);
    }

    /**
     * Marker stored when the braces hold no name. For the image binding it suppresses loading,
     * because UpdateBinding skips a binding equal to "empty".
     */
    final static String empty = "empty";

    private static synchronized void InitImageLoader(MImageView v) {
    }

    /**
     * Runs only at runtime and only with attributes. Each attribute is read in its own swallowing
     * try, so an absent one, whose getString gives null, just keeps the default.
     */
    protected void Init(AttributeSet attrs) {
        if (!this.isInEditMode() && attrs != null) {
            // Dispatch order: first the bound handler, with position, context and binding name;
            // then the custom listener; otherwise the click is passed to the parent, and a parent
            // that is not a View is ignored.
            this.GlobalOnClick = new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (MImageView.this.onClickBind != null) {
                        MImageView.this.onClickBind.onClick(v, MImageView.this.posicion, MImageView.this.BindindContext, MImageView.this.binding);
                    } else if (MImageView.this.custom != null) {
                        MImageView.this.custom.onClick(v);
                    } else {
                        try {
                            ((View) MImageView.this.getParent()).performClick();
                        } catch (Exception e) {

                        }
                    }
                }
            };
            InitImageLoader(MImageView.this);
            TypedArray a;
            try {
                a = getContext().obtainStyledAttributes(attrs, R.styleable.Binds);
                try {
                    String data = a.getString(R.styleable.Binds_BindingContext);
                    // Every "Binding", "{" and "}" is removed, then the rest is trimmed: "{Binding
                    // user.photos[1]}" becomes "user.photos[1]", and "{Binding}" becomes "", which
                    // is stored as empty.
                    if (data.startsWith("{")) {
                        String binding = data.toString().replace("Binding", "").replace("{", "").replace("}", "").trim();
                        if (binding.length() == 0) {
                            setBindingContext(empty, null);
                        } else {
                            setBindingContext(binding, null);
                        }
                        this.BindingContextFromAttrs = true;
                    } else {
                        setBindingContext(null, null);
                    }
                } catch (Exception e) {
                }

                try {
                    // A value without braces leaves binding null, so no image property is ever
                    // bound.
                    String data = a.getString(R.styleable.Binds_BindingImage);
                    if (data.startsWith("{")) {
                        String binding = data.toString().replace("Binding", "").replace("{", "").replace("}", "").trim();
                        if (binding.length() == 0) {
                            this.binding = empty;
                        } else {
                            this.binding = binding;
                        }
                    }
                } catch (Exception e) {
                }

                //Prioridad
                Priority prioridad = Priority.NORMAL;
                try {
                    // 0, 1 and 2 give LOW, NORMAL and HIGH; any other value, including the absent
                    // default -1, gives NORMAL. This priority applies only to the loads made in
                    // Init, while bound loads use LOW.
                    int p = a.getInt(R.styleable.Binds_ImagePriority, -1);
                    if (p == 0) {
                        prioridad = Priority.LOW;
                    } else if (p == 1) {
                        prioridad = Priority.NORMAL;
                    } else if (p == 2) {
                        prioridad = Priority.HIGH;
                    } else {
                        prioridad = Priority.NORMAL;
                    }
                } catch (Exception ex) {

                }

                try {
                    this.defaultImage = a.getResourceId(R.styleable.Binds_DefaultImage, this.defaultImage);
                    if (this.defaultImage != -1) {
                        // Loading the default resource through Glide rather than setting it
                        // directly makes imageLoadedCallback fire for it too.
                        Glide.with(getContext())
                                .load(Integer.valueOf(this.defaultImage))
                                .placeholder(this.defaultImage)
                                .error(this.defaultImage)
                                .centerCrop()
                                .priority(prioridad)
                                .listener(imageLoadedCallback)
                                .into(this);
                    }
                } catch (Exception e) {
                }

                // Names of properties on the bound object that hold the click and long-click
                // handlers.
                this.onClickSTRING = a.getString(R.styleable.Binds_BindingButtonClick);

                this.onLongClickSTRING = a.getString(R.styleable.Binds_BindingButtonLongClick);

                String url = a.getString(R.styleable.Binds_url);

                try {
                    a = getContext().obtainStyledAttributes(attrs, new int[]{
                            android.R.attr.clickable,
                            android.R.attr.src
                    });

                    // Only an explicit android:clickable="true" installs both dispatchers here.
                    boolean clickable = a.getBoolean(0, false);
                    if (clickable) {
                        super.setOnClickListener(GlobalOnClick);
                        this.setOnLongClickListener(GlobalOnLongClick);
                    }
                    // From here on, placeholder and error use android:src, or the DefaultImage value
                    // read above (-1 without either) when src is absent.
                    this.defaultImage = a.getResourceId(1, this.defaultImage);
                    a.recycle();
                } catch (Exception ex) {
                }

                // Url strings of seven characters or fewer are ignored.
                if (url != null && url.length() > 7) {
                    Glide.with(getContext())
                            .load(url)
                            .placeholder(this.defaultImage)
                            .error(this.defaultImage)
                            .centerCrop()
                            .priority(prioridad)
                            .listener(imageLoadedCallback)
                            .into(this);
                }

            } catch (Exception ex) {
            }
        }
    }

    /**
     * Builds the dispatcher lazily for views created without attributes. Passing null clears
     * custom but leaves any installed dispatcher, which then falls back to the parent's click.
     */
    @Override
    public void setOnClickListener(OnClickListener clickListener) {
        if (this.GlobalOnClick == null) {
            this.GlobalOnClick = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MImageView.this.onClickBind != null) {
                        MImageView.this.onClickBind.onClick(v, MImageView.this.posicion, MImageView.this.BindindContext, MImageView.this.binding);
                    } else if (MImageView.this.custom != null) {
                        MImageView.this.custom.onClick(v);
                    } else {
                        try {
                            ((View) MImageView.this.getParent()).performClick();
                        } catch (Exception e) {
                        }
                    }
                }
            };
        }
        this.custom = clickListener;
        if (this.custom != null) {
            super.setOnClickListener(this.GlobalOnClick);
        }
    }


    /**
     * Installs both internal dispatchers, as the clickable attribute does. GlobalOnClick must
     * already exist, which holds after Init with attributes or after setOnClickListener.
     */
    protected void forceClickEvent(OnClickListener click, OnLongClickListener longCLick) {
        super.setOnClickListener(this.GlobalOnClick);
        this.setOnLongClickListener(this.GlobalOnLongClick);
    }

    /**
     * Notifies the listener on both success and failure. Returning false lets Glide go on to show
     * the loaded image or the error drawable itself.
     */
    final RequestListener imageLoadedCallback = new RequestListener<Object, GlideDrawable>() {
        @Override
        public boolean onException(Exception e, Object model, Target<GlideDrawable> target, boolean isFirstResource) {
            if (MImageView.this.mOnImageLoadedListener != null) {
                MImageView.this.mOnImageLoadedListener.onImageLoaded();
            }
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, Object model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            if (MImageView.this.mOnImageLoadedListener != null) {
                MImageView.this.mOnImageLoadedListener.onImageLoaded();
            }
            return false;
        }
    };

    /**
     * Returns false when no handler is bound, so the long press is not consumed.
     */
    protected final OnLongClickListener GlobalOnLongClick = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return MImageView.this.onLongClickBind != null ? MImageView.this.onLongClickBind.onLongClick(v, MImageView.this.posicion) : false;
        }
    };

    /**
     * Provider resolved on attach and cleared on detach.
     */
    protected IBindingContentProvider activity;
    /**
     * Weak reference to the last bound object, so a later null bind can reuse it without keeping
     * it alive.
     */
    WeakReference<Object> dataAux;

    /**
     * Registered only when the context came from attributes, and filtered by equality with the
     * current context key.
     */
    private final IBindingContentProvider.DataContextChange dataContextChanged = new IBindingContentProvider.DataContextChange() {

        @Override
        public void onAsign(String datacontext) {
            try {
                // The String overload ignores its second argument and always re-evaluates the
                // image property, so "[ALL]" here and a property name in onUpdate act alike.
                if (datacontext.equals(MImageView.this.BindindContext))
                    MImageView.this.UpdateBinding(datacontext, "[ALL]");
            } catch (Exception ex) {

            }
        }

        @Override
        public void onUpdate(String datacontext, String bindingString) {
            try {
                // Any property update of the same context, the image property included, triggers a
                // rebind.
                if (datacontext.equals(MImageView.this.BindindContext))
                    MImageView.this.UpdateBinding(datacontext, bindingString);
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Last value shown. An equal remote value skips reloading; a numeric or empty value in between
     * replaces it, so the same remote value loads again.
     */
    String lastURI = "";

    /**
     * List index parsed from "[n]" in the context, or -1; it is passed to the click handlers.
     */
    int posicion = -1;

    /**
     * Resolves the binding path against the data context and updates the bound image
     */
    @Override
    public Object UpdateBinding(String bindingPath, String changedproperty) {
        Object result = null;
        try {
            if (bindingPath != null && !"".equals(bindingPath)) {
                // Reset so that a context without an index does not keep an earlier position.
                posicion = -1;
                int index = bindingPath.indexOf("[");
                if (index > -1) {
                    String pos = bindingPath.substring(index + 1);

                    bindingPath = bindingPath.substring(0, index);
                    String s = pos.substring(0, pos.indexOf("]"));
                    // A non-numeric index leaves posicion at -1 and the element unindexed.
                    try {
                        this.posicion = Integer.parseInt(s);
                    } catch (Exception ex) {

                    }
                }
                index = bindingPath.lastIndexOf(".");
                Object element;
                if (index > -1) {
                    element = this.activity.getDefaultDataContext().get(bindingPath.substring(0, index));
                    element = Tools.getValueOf(element, bindingPath.substring(index + 1));
                } else {
                    element = this.activity.getDefaultDataContext().get(bindingPath);
                }

                if (this.posicion > -1) {
                    try {
                        // If the element is not an ArrayList or the index is out of range, the
                        // error is swallowed and the element itself is bound.
                        ArrayList<Object> data = (ArrayList<Object>) element;
                        element = data.get(this.posicion);
                    } catch (Exception ex) {

                    }
                }
                // Passing this.binding as the changed property forces the image property to be
                // re-evaluated on every path bind.
                result = UpdateBinding(element, this.binding);
            }
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public Object UpdateBinding(Object obj, String changedproperty) {
        // A non-null object replaces the remembered one, and a null one falls back to it while it
        // is still reachable.
        if (obj != null)
            this.dataAux = new WeakReference<Object>(obj);
        if (obj == null && this.dataAux != null && this.dataAux.get() != null) {
            obj = this.dataAux.get();
        }
        try {
            // Handlers are resolved on every bind. The click dispatcher is installed only when a
            // handler is found, and GlobalOnClick must exist by then.
            this.onClickBind = (MButton.OnClickListener) Tools.getValueOf(obj, this.onClickSTRING);
            if (this.onClickBind != null)
                super.setOnClickListener(this.GlobalOnClick);
        } catch (Exception ex) {

        }
        try {
            this.onLongClickBind = (MButton.OnLongClickListener) Tools.getValueOf(obj, this.onLongClickSTRING);
        } catch (Exception ex) {
        }
        // Runs only when the named property changed or "[ALL]" is given. A null changedproperty
        // throws here, so callers pass a name.
        if (this.binding != null && (changedproperty.equals(this.binding) || changedproperty.equals("[ALL]"))) {
            if (!"empty".equals(this.binding)) {
                // A null property value throws here, and the exception reaches the caller, which
                // in this class always catches it.
                String valor = Tools.getValueOf(obj, this.binding).toString();
                // Numeric strings are resource ids: a valid id is shown, while "-1" keeps the
                // current image but is still recorded as lastURI.
                if (isNumeric(valor)) {
                    if (Integer.parseInt(valor) != -1)
                        this.setImageResource(Integer.parseInt(valor));
                    lastURI = valor;
                } else {
                    // An unchanged remote value returns early, without the redraw below.
                    if (this.lastURI.equals(valor)) return obj;
                    // Cancels any pending load so that it cannot overwrite the new image.
                    Glide.clear(this);
                    if ("".equals(valor)) {
                        this.setImageResource(defaultImage);
                        lastURI = valor;
                    } else {
                        try {
                            // The suffix test ignores case and surrounding spaces. GIFs load
                            // without placeholder or listener, skip the memory cache and cache
                            // their source on disk, so mOnImageLoadedListener is not told about
                            // them.
                            if (valor.toLowerCase().trim().endsWith(".gif")) {
                                Glide.with(getContext())
                                        .load(valor)
                                        .dontAnimate()
                                        .skipMemoryCache(true)
                                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                        .into(this);
                            } else {
                                Glide.with(getContext())
                                        .load(valor)
                                        .placeholder(this.defaultImage)
                                        .error(this.defaultImage)
                                        .centerCrop()
                                        .priority(Priority.LOW)
                                        .listener(imageLoadedCallback)
                                        .into(this);
                            }
                        } catch (Exception ex) {
                            // If building either request threw, the standard request is tried once
                            // more.
                            Glide.with(getContext())
                                    .load(valor)
                                    .placeholder(this.defaultImage)
                                    .error(this.defaultImage)
                                    .centerCrop()
                                    .priority(Priority.LOW)
                                    .listener(imageLoadedCallback)
                                    .into(this);
                        }
                        lastURI = valor;
                    }
                }
            }
            this.invalidate();
        }
        return obj;
    }

    /**
     * Set the listener notified when an image load finishes
     */
    public void setmOnImageLoadedListener(OnImageLoadedListener listener) {
        this.mOnImageLoadedListener = listener;
    }

    @Override
    public String getBindingContext() {
        return this.BindindContext;
    }

    /**
     * Set/update de binding context for all the control
     */
    @Override
    public void setBindingContext(String BindingContext, Object data) {
        // Given data, it binds directly to that object with "[ALL]". Otherwise the context is
        // resolved as a path, and a null or empty context binds nothing.
        this.BindindContext = BindingContext;
        try {
            if (data != null)
                this.UpdateBinding(data, "[ALL]");
            else
                this.UpdateBinding(BindingContext, "[ALL]");
        } catch (Exception ex) {

        }
    }

    /**
     * Callback for image load completion
     */
    public interface OnImageLoadedListener {

        /**
         * trigger when the image load finishes or fails
         */
        void onImageLoaded();
    }

    /**
     * Matches an optional minus, digits and an optional fraction: "12", "-1" and "3.5" match,
     * while "", "+2" and "1e3" do not.
     */
    public static boolean isNumeric(String str) {
        return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
    }

    /**
     * Rotation in degrees applied in onDraw.
     */
    private int angle = 0;

    public int getAngle() {
        return this.angle;
    }

    public void setAngle(int angle) {
        if (angle != this.angle) {
            this.angle = angle;
            this.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Rotates about the centre of the canvas. save and restore keep the rotation from
        // affecting anything drawn after this view.
        canvas.rotate(
                angle,
                canvas.getWidth() / 2,
                canvas.getHeight() / 2
        );
        super.onDraw(canvas);
        canvas.restore();
    }

    /**
     * Returns the sampled colour, and as second entry white or black to contrast with it.
     */
    public int[] getPredominantColor() {
        int[] result = new int[2];
        try {
            Bitmap bitmap;
            try{
                bitmap =  ((BitmapDrawable) this.getDrawable()).getBitmap();
            }catch (ClassCastException e) {
                // A drawable that is neither a BitmapDrawable nor a RoundedDrawable throws again
                // and falls to the default below.
                bitmap = RoundedDrawable.drawableToBitmap((RoundedDrawable) this.getDrawable());
            }
            // With filtering off, the 1x1 result is a single sampled pixel, not a blend of the
            // image.
            Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 1, 1, false);
            int pixel = newBitmap.getPixel(0, 0);
            int Red = Color.red(pixel);
            int Blue = Color.blue(pixel);
            int Green = Color.green(pixel);
            //recycle the bitmap
            newBitmap.recycle();
            // Calculate whether the value is rather dark or rather bright.
            double Y = (0.2126 * Red + 0.7152 * Green + 0.0722 * Blue);
            // Second entry is a contrasting color for the predominant one.
            result[0] = Color.rgb(Red, Green, Blue);
            // Pure red gives Y = 0.2126 × 255 ≈ 54 < 128, so white; pure green gives about 182, so
            // black.
            result[1] = Y < 128 ? Color.WHITE : Color.BLACK;
        } catch (Exception ex) {
            // Used when there is no drawable or sampling fails.
            result = new int[]{Color.BLACK, Color.WHITE};
        }

        return result;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    // Configurables

    private int mDownSampling = 3;
    /**
     * Radius passed to Blur.apply, while mDownSampling is the factor passed to
     * Util.drawViewToBitmap.
     */
    private int mBlurRadius = 10;

    // private members
    private View viewPhoto;

    /**
     * Update the blurred image alpha
     *
     * @param slideOffset 0.0 to 1.0
     */
    public void setBlurAlpha(float slideOffset) {
        // A hidden view first rebuilds the blur from the remembered view; with none remembered
        // only the alpha changes.
        if (this.getVisibility() != View.VISIBLE) {
            setBlurImage(viewPhoto);
        }
        Util.setAlpha(this, slideOffset);
    }

    /**
     * Show a down sampled, blurred copy of the given view
     *
     * @param view view to blur
     */
    public void setBlurImage(View view) {
        if (view != null) {
            try {
                viewPhoto = view;
                // Drops the old bitmap and becomes visible before capturing the view at its
                // current size.
                setImageBitmap(null);
                setVisibility(View.VISIBLE);

                Bitmap b = Util.drawViewToBitmap(view,
                        view.getWidth(), view.getHeight(), mDownSampling);

                Bitmap result = Blur.apply(getContext(), b, mBlurRadius);
                this.setImageBitmap(result);
                b.recycle();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Clear the blurred image and hide the view
     */
    public void clearBlurImage() {
        // Hides the view and drops the bitmap but keeps viewPhoto, so a later setBlurAlpha shows
        // the blur again.
        setVisibility(View.GONE);
        setImageBitmap(null);
    }
}
