package cloud.renvira.captivate

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class NonScrollableViewPager: ViewPager {

    constructor(context: Context): super(context)

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)

    /**
     * Never intercepts, so child views get touches before the pager can claim them as swipes.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }

    /**
     * Touches that no child takes don't page either; only setCurrentItem changes the page.
     */
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }
}
