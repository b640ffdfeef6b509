/*
 * A ViewPager whose swiping can be switched off at runtime through pagingEnabled, which both touch
 * hooks consult on every event.
 */
package com.lorvetor.tappandroid

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class DeactivateableViewPager : ViewPager {
    var pagingEnabled : Boolean = true

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context) : super(context)

    // While paging is disabled, touches are consumed without reaching the pager
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return !pagingEnabled || super.onTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // When disabled, interception is refused, so child views still receive their touches.
        return pagingEnabled && super.onInterceptTouchEvent(ev)
    }
}
