/*
 * A button that steps through three states on each touch release (IDLE to TRUE to FALSE to IDLE)
 * and shows a drawable as the background for each. setSate is the single path for changes: it sets
 * the background, notifies the listener and, when a SaveConfiguration attribute names a
 * preferences file, stores the state under the button's text. Init reads that attribute and
 * restores the stored state, falling back to IDLE. The clear methods remove one button's key or
 * empty the whole file.
 */
package com.jalnenor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ThreeStateButton extends MButton {

	/**
	 * Marks int parameters only; with source retention it has no effect at runtime.
	 */
	@Retention(RetentionPolicy.SOURCE)
    public @interface State {}
    /**
     * These values are the switch cases and are what gets written to preferences, so changing them
     * changes the meaning of saved states.
     */
    public static final  int TRUE= 0;
    public static final int FALSE= 1;
    public static final int IDLE=2;
	private int backgrounfFilledColor=-1;
	private int colorTo=-1;
	private int _state=IDLE;
	private OnStateChangeListener _OnStateChangeListener;
	/**
	 * Preferences file name; null or empty turns saving and clearing off.
	 */
	String configSaveTo;


	public ThreeStateButton(Context context) {
		super(context);
		_state=IDLE;
		// With null attributes obtainStyledAttributes yields no SaveConfiguration value, so the
		// button starts IDLE and unsaved.
		Init(null);
	}

	public ThreeStateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		_state=IDLE;
		Init(attrs);
	}

	public ThreeStateButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_state=IDLE;
		Init(attrs);
	}

    public void setOnStateChangeListener(OnStateChangeListener _OnStateChangeListener) {
        this._OnStateChangeListener = _OnStateChangeListener;
    }
	public int getState() {
		return _state;
	}
	/**
	 * Runs on every call, even when the state is unchanged. A value other than the three constants
	 * keeps the old background but is still stored, reported and saved. Buttons that share a file
	 * and a text share one saved key.
	 */
	public synchronized void setSate(@State int value) {
		_state = value;
		switch (_state) {
			case TRUE:
				try {
				    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
				    {
					setBackground(getResources().getDrawable(R.drawable.ic_ok));
				    }else{
				    	setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_ok));				    	
				    }			    	
                } catch (Exception e) {
                    // If the drawable cannot be fetched or applied, the compat loader is used as a
                    // fallback.
                    setBackgroundDrawable(ContextCompat.getDrawable(getContext(),R.drawable.ic_ok));
                }
				invalidate();
				break;
			case FALSE:
				try {
				    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
				    {
					setBackground(getResources().getDrawable(R.drawable.ic_no));
				    }else{
				    	setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_no));
				    }			    	
                } catch (Exception e) {
                    setBackgroundDrawable(ContextCompat.getDrawable(getContext(),R.drawable.ic_no));
                }
				invalidate();
				break;
			case IDLE:
				try {
				    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
				    {
					setBackground(getResources().getDrawable(R.drawable.ic_idle));
				    }else{
				    	setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_idle));
				    }				    	
                } catch (Exception e) {
                    setBackgroundDrawable(ContextCompat.getDrawable(getContext(),R.drawable.ic_idle));
                }

				invalidate();
				break;
		}
		if (_OnStateChangeListener != null) {
            _OnStateChangeListener.onChangeState(this,_state);
        }
		if (configSaveTo != null && configSaveTo.length() > 0) {
            // Saved synchronously under the current text, so changing the text later leaves the
            // old entry behind.
            getPreferences().edit().putInt(getText().toString(), _state).commit();
        }
	}

    public interface OnStateChangeListener {
        void onChangeState(ThreeStateButton threeStateButton,int state);

    }

    @Override
	void Init(AttributeSet attrs) {
		super.Init(attrs);
		setSate(IDLE);
		setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		setCompoundDrawablePadding(5);

		TypedArray a = getContext().obtainStyledAttributes(attrs,R.styleable.Binds);
        {
            try {
				configSaveTo = a.getString(R.styleable.Binds_SaveConfiguration);
				if (configSaveTo != null && configSaveTo.length() > 0) {
					setSate(getPreferences().getInt(getText().toString(),getState()));
				}
				else {
					setSate(IDLE);
				}
			} catch (Exception e) {
				setSate(IDLE);
			}
        }
		a.recycle();
	}
	SharedPreferences getPreferences() {
		return getContext().getSharedPreferences(configSaveTo, Context.MODE_PRIVATE);
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The state changes before the superclass handles the release, so click handling already
		// sees the new state; every ACTION_UP counts, even one that ends outside the view.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			cicle();
		}
		return super.onTouchEvent(event);
	}
	/**
	 * Any value other than the three constants leaves the state as it is.
	 */
	private void cicle() {
		switch (_state) {
		case TRUE:
			setSate(FALSE);
			break;
		case FALSE:
			setSate(IDLE);
			break;
		case IDLE:
			setSate(TRUE);
			break;
		}
	}
	/**
	 * Removes only this button's key; the state in memory and the background stay as they are.
	 */
	public void clearPreference() {
        if (configSaveTo != null && configSaveTo.length() > 0) {
            getPreferences().edit().remove(getText().toString()).commit();
        }
	}
    public void clearAllPreference() {
        clearAllPreference(configSaveTo,getContext());
    }
    /**
     * Empties the whole named file for every button saving to it; any failure is swallowed.
     */
    public static void clearAllPreference(String configSaveTo,Context ctx) {
        try {
            if (configSaveTo != null && configSaveTo.length() > 0) {
                ctx.getSharedPreferences(configSaveTo, Context.MODE_PRIVATE).edit().clear().commit();
            }
        } catch (Exception e) {
        }
    }
}
