/*
 * Builds a custom top bar as a FrameLayout. Each constructor calls Init, which inflates
 * action_bar_tops, wires the options button, the image button, the options list and an alphabet
 * strip of buttons, then adds the inflated tree as its only child. Callers fill the options list
 * through setOpciones, which refreshes OptionAdapter, and react through three listener slots:
 * letter clicks, image clicks and option ids. Hide and Show slide the whole bar out and in and
 * record the requested state in Showing. While attached to an MActivity the bar registers for back
 * presses, so back first closes an open options list.
 */
package com.dalmevan.manga_reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.jalnenor.MActivity;
import com.jalnenor.MButton;
import com.jalnenor.MEditText;
import com.jalnenor.MImageView;
import com.jalnenor.MTextView;

import java.util.ArrayList;

public class CustomActionBar extends FrameLayout implements MActivity.BackPressedListener {


    private View lyBase;
    private View lyaux;
    private ImageButton btnOptions;
	private TextView lblTitulo;
	public MImageView btnFiltro;
	public MEditText txtTitulo;
	public View btnSlide;
    private ListView listOpciones;
    /**
     * Holds the requested state rather than the current visibility: Hide clears it at once, while
     * the view turns INVISIBLE only when the slide ends.
     */
    private boolean Showing=true;
    /**
     * Milliseconds used by both the Hide and Show slide animations.
     */
    final int duracionAnimacion=500;

 
    public CustomActionBar(Context context) {
        super(context);
        // Field initializers such as Options, adapter and onClickLetras have already run here,
        // because Java runs them after the super call, so Init can use them.
        Init(null);
    }

    public CustomActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(attrs);
    }

    public CustomActionBar(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init(attrs);
    }

    @SuppressLint("NewApi")
	public CustomActionBar(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        Init(attrs);
    }
	public MImageView btnBuscar;
	public MTextView lblFiltrosAplicados;
	public MButton btnPeticion;
    
    
    /**
     * One row of the options list; id is the value handed to OnOptionClickedListener, while Text
     * and ImageResource only feed the row view.
     */
    public static class Options
    {
    	public int ImageResource=-1;
    	public String Text="";
    	public int id=-1;
    	
    	public Options(String Text,int ImageResource,int id) {
			this.Text=Text;
			this.ImageResource=ImageResource;
			this.id=id;
		}
    }
    
    private ArrayList<Options> Options=new ArrayList<Options>();

	
	/**
	 * Notifies the adapter before the null check (a null list counts as no rows). Only a non-null
	 * list updates the options button: an empty list hides it (INVISIBLE keeps its space), and any
	 * other list shows it.
	 */
	public void setOpciones(ArrayList<CustomActionBar.Options> opciones) {
		Options=opciones;
		adapter.notifyDataSetChanged();
		if(Options!=null)
		{
			if(Options.size()==0)btnOptions.setVisibility(View.INVISIBLE);
			else btnOptions.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Returns a dimension resource id, not a pixel size: the expanded id when lyaux exists and is
	 * VISIBLE, otherwise the collapsed id, so callers must resolve it through the resources.
	 */
	public int getHeigt()
	{
		return (lyaux!=null && lyaux.getVisibility()==View.VISIBLE)?R.dimen.custom_actionbar_height_expanded :R.dimen.custom_actionbar_height_collapsed;
	}
    
    final private OptionAdapter adapter=new OptionAdapter();
     
	/**
	 * Reads rows straight from the outer Options list, so every change to that list needs
	 * notifyDataSetChanged, as setOpciones does.
	 */
	public class OptionAdapter extends BaseAdapter
    {

		@Override
		public int getCount() {
			// A null list reads as zero rows.
			return CustomActionBar.this.Options==null?0:CustomActionBar.this.Options.size();
		}

		@Override
		public Object getItem(int position) {
			return CustomActionBar.this.Options.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions; the option's own id is read separately in the item click
			// handler.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v=convertView;
			ViewHolder holder = null;
			// A recycled row is reused only when its tag holds a ViewHolder; otherwise a fresh
			// row_option is inflated and its icon and label are looked up.
			if (v != null)holder = (ViewHolder) v.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				v = View.inflate(CustomActionBar.this.getContext(), R.layout.row_option, null);
				holder.icon = (MImageView) v.findViewById(R.id.img_row_option_icon);
				holder.text=(MTextView) v.findViewById(R.id.lbl_row_option_text);
			}
			holder.icon.setImageResource(CustomActionBar.this.Options.get(position).ImageResource);
			holder.text.setText(CustomActionBar.this.Options.get(position).Text);
			return v;
		}
		
		class ViewHolder {
			public MImageView icon;
			public MTextView text;
		}
    }
	
	/**
	 * Visibility flips to INVISIBLE only when the shrink animation ends, so this still reports
	 * true during those 200 ms.
	 */
	public boolean isShowingOptions()
	{
		return listOpciones.getVisibility()==View.VISIBLE;
	}
	
	/**
	 * Closing goes through the options button click, so it plays the same shrink animation as a
	 * tap.
	 */
	public void hideOptions()
	{
		if(isShowingOptions())btnOptions.performClick();
	}
    
    public void Init(AttributeSet attrs){
    	// Inflated without a parent and attached by addView at the end of Init, after all its
    	// children are wired.
    	View v=inflate(getContext(), R.layout.action_bar_tops, null);
    	lyaux=v.findViewById(R.id.lyaux);
    	lyBase=v.findViewById(R.id.lybase);
    	
    	lblTitulo=(TextView)v.findViewById(R.id.lblTitulo);

        btnOptions=(ImageButton)v.findViewById(R.id.btnOptions);
        btnOptions.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles by the list's visibility: INVISIBLE opens it with a grow, and any other
				// state runs a shrink.
				if(listOpciones.getVisibility()==View.INVISIBLE)
				{
					listOpciones.setVisibility(View.VISIBLE);
					ScaleAnimation animation =
				            new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
				        animation.setDuration(200);
				        listOpciones.startAnimation(animation);
				}
				else
				{
					// Shrinks back toward the same corner; the list stays VISIBLE, and so keeps
					// taking touches, until onAnimationEnd hides it.
					ScaleAnimation animation =
				            new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
				        animation.setDuration(200);
				        animation.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {

							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
								
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								listOpciones.setVisibility(View.INVISIBLE);
							}
						});
				        listOpciones.startAnimation(animation);
				}
			}
		});
        btnSlide=v.findViewById(R.id.btnSlider);
        btnSlide.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(_OnIconClickedListener!=null)_OnIconClickedListener.onClick();
			}
		});
        // Runs before listOpciones is looked up; it needs only btnSlide, found just above.
        setUserImage();
        listOpciones=(ListView)v.findViewById(R.id.listOpciones);
        listOpciones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The listener receives the option's own id, not the row position; the list then
				// fades out over 100 ms and is hidden when the fade ends.
				if(_OnOptionClickedListener!=null)_OnOptionClickedListener.onClick(Options.get(position).id);
				AlphaAnimation fade=new AlphaAnimation(1f, 0f);
				fade.setDuration(100);
				fade.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						listOpciones.setVisibility(View.INVISIBLE);
					}
				});
				listOpciones.startAnimation(fade);
			}
		});
        listOpciones.setAdapter(adapter);
        // At construction Options is still the empty list from its initializer, so this branch
        // hides both the list and its button until setOpciones supplies rows.
        if(Options.size()==0)
        {
            listOpciones.setVisibility(View.INVISIBLE);
            btnOptions.setVisibility(View.INVISIBLE);
        }
        else
        {
            listOpciones.setVisibility(View.VISIBLE);
            btnOptions.setVisibility(View.VISIBLE);
        }

        txtTitulo=(MEditText)v.findViewById(R.id.txtTitulo);
        lblFiltrosAplicados=(MTextView)v.findViewById(R.id.lblFiltrosAplicados);
        btnFiltro=(MImageView)v.findViewById(R.id.btnFiltro);
        btnBuscar=(MImageView)v.findViewById(R.id.btnBuscar);
        LinearLayout abcdario=(LinearLayout)v.findViewById(R.id.ly_botones_letras);

        // Botones del abecedario: "#" seguido de la A a la Z, con separadores entre ellos
        MButton btn=(MButton)inflate(getContext(), R.layout.btn_base, null);
        btn.setText("#");
        btn.setOnClickListener(onClickLetras);
        // The minimum width is 32 sp converted to pixels with the current display metrics; at a
        // scaled density of 2 that is 64 px.
        btn.setMinWidth((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32, getResources().getDisplayMetrics()));
        btn.setMinWidth((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32, getResources().getDisplayMetrics()));
        TableRow.LayoutParams blp = new TableRow.LayoutParams();
        blp.width = TableRow.LayoutParams.WRAP_CONTENT;
        blp.height = TableRow.LayoutParams.WRAP_CONTENT;
        // The left margin is in raw pixels, unlike the minimum width.
        blp.leftMargin = 2;
        btn.setPadding(0, 0, 0, 0);
        btn.setLayoutParams(blp);
        abcdario.addView(btn);

        ImageView separador=new ImageView(getContext());
        separador.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT));
        separador.setImageResource(R.drawable.separador);
        abcdario.addView(separador);

        // Character code of 'A'; adding i from 0 to 25 gives A through Z.
        int letraA=65;

        for(int i=0;i<26;i++){
            btn=(MButton)inflate(getContext(), R.layout.btn_base, null);

            btn.setText(String.valueOf((char)(letraA+i)));
            btn.setOnClickListener(onClickLetras);
            btn.setMinWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32, getResources().getDisplayMetrics()));
            btn.setMinWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32, getResources().getDisplayMetrics()));
            blp = new TableRow.LayoutParams();
            blp.width = TableRow.LayoutParams.WRAP_CONTENT;
            blp.height = TableRow.LayoutParams.WRAP_CONTENT;
            blp.leftMargin = 2;
            btn.setPadding(0, 0, 0, 0);
            btn.setLayoutParams(blp);
            abcdario.addView(btn);
            // Separators go only between buttons, so the strip ends with Z and holds 27 buttons
            // and 26 separators.
            if(i<25){
                separador=new ImageView(getContext());
                separador.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT));
                separador.setImageResource(R.drawable.separador);
                abcdario.addView(separador);
            }
        }


        addView(v);
    }

    void setUserImage()
    {
    	// Passes the current user's imagen when a user is set, otherwise an empty string, with
    	// R.mipmap.ic_launcher and the same flags in both cases.
    	if(Application.getInstance().getCurrentUser()!=null)Application.getInstance().tryLoadImage(getContext(), (ImageView)btnSlide, Application.getInstance().getCurrentUser().imagen, true, R.mipmap.ic_launcher, false);
    	else  Application.getInstance().tryLoadImage(getContext(), (ImageView)btnSlide, "", true, R.mipmap.ic_launcher, false);
    }

    public void Hide()
    {
        // Calls made while the bar is already hidden or hiding do nothing.
        if(!Showing)return;
        Showing=false;
    	Animation animation=AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
    	animation.setDuration(duracionAnimacion);
    	animation.setFillEnabled(true);
    	// Fill-after keeps the final slide_up transform applied once the animation stops, so the
    	// bar does not snap back before it turns INVISIBLE.
    	animation.setFillAfter(true);
    	animation.setInterpolator(new DecelerateInterpolator());
    	startAnimation(animation);
    	animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Only here does visibility change; until then getVisibility still reports
				// VISIBLE.
				setVisibility(INVISIBLE);
			}
		});
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev){
		// While the bar is not VISIBLE, every touch is claimed here, so neither its buttons nor
		// the list receive it.
		if (getVisibility() != View.VISIBLE)
			return true;
		else
			return super.onInterceptTouchEvent(ev);

    }

    public CustomActionBar Show(boolean mostrar)
    {
        // Without the flag, a bar already marked as showing is left alone; Show(true) replays
        // slide_down even when it is showing, and the bar is returned for chaining.
        if(Showing && !mostrar)return this;
        setVisibility(View.VISIBLE);
        Showing=true;
        Animation animation=AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
        animation.setDuration(duracionAnimacion);
        animation.setInterpolator(new DecelerateInterpolator());
        startAnimation(animation);
        return this;
    }

    /**
     * Animates only when the bar is currently marked hidden.
     */
    public void Show(){
        Show(false);
    }
    
    /**
     * Takes a View visibility constant; getHeigt reads this state to choose the expanded or
     * collapsed height.
     */
    public void showExtras(int visibility)
    {
    	lyaux.setVisibility(visibility);
    }

	public void setTitle(String title) {
		lblTitulo.setText(title);
	}

	public void setTitleColor(int Color)
	{
		lblTitulo.setTextColor(Color);
	}
	
	public void setCustomBackGroundColor(int color)
	{
		ColorDrawable c=new ColorDrawable(color);
		// setBackground exists from API 16, the first level above ICE_CREAM_SANDWICH_MR1, and
		// older devices use setBackgroundDrawable; both layouts receive the same ColorDrawable
		// instance.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)lyaux.setBackground(c);
		else lyaux.setBackgroundDrawable(c);
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)lyBase.setBackground(c);
		else lyBase.setBackgroundDrawable(c);
	}

    public interface OnClickLetrasListener
    {
        public void OnClick(MButton btn);
    }

    private OnClickLetrasListener _OnClickLetrasListener;

    /**
     * Shared by the "#" button and the 26 letter buttons; it forwards the tapped button so the
     * listener can read its text.
     */
    OnClickListener onClickLetras=new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(_OnClickLetrasListener!=null)_OnClickLetrasListener.OnClick((MButton)v);
        }
    };

    public void setOnClickLetrasListener(OnClickLetrasListener listener)
    {
        _OnClickLetrasListener=listener;
    }

	@Override
	public boolean onMBackPressed() {
		if(isShowingOptions())
		{
			btnOptions.performClick();
			return true;
		}
		else return false;
	}
	
	public interface OnIconClickedListener
	{
		public void onClick();
	}
	
	private OnIconClickedListener _OnIconClickedListener;
	public void setOnIconClickedListener(OnIconClickedListener l)
	{
		_OnIconClickedListener=l;
	}

	
	private OnOptionClickedListener _OnOptionClickedListener;
	public void setOnOptionClickedListener(OnOptionClickedListener l)
	{
		_OnOptionClickedListener=l;
	}
	
	public interface OnOptionClickedListener
	{
		public void onClick(int id);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registers for back presses only when the context is an MActivity; any other context
		// makes the cast throw, the exception is swallowed, and the bar then ignores back.
		try
		{
			((MActivity)getContext()).addOnMBackPressed(this);
		}
		catch (Exception e) {
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Mirrors the registration in onAttachedToWindow, so the activity drops this bar when it
		// leaves the window.
		try
		{
			((MActivity)getContext()).removeOnMBackPressed(this);
		}
		catch (Exception e) {
		}
	}

    
}
