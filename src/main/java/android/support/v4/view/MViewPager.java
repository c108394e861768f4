package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support ViewPager under the name the header pager (AutoScrollViewPager) builds on; its
 * OnPageChangeListener is ViewPager's.
 */
public class MViewPager extends ViewPager {

    public MViewPager(Context context) {
        super(context);
    }

    public MViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
