/*
 * Lays out a RecyclerView linearly and adds a smooth scroll that can bring a chosen position to
 * the middle of the viewport. One CenterSmoothScroller is made per manager when a context is
 * given, and smoothScrollToPosition reuses it: it sets centering mode, sets the target, then
 * starts the scroll. The scroller decides how far to move with calculateDtToFit, based on its
 * direction field, and gives each timed scroll step a fixed duration.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.ui

import android.content.Context
import android.graphics.PointF
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.DisplayMetrics

class FilterLinearLayoutManager : LinearLayoutManager {

    /**
     * Stays null when the manager is built without a context, and then smoothScrollToPosition does
     * nothing.
     */
    private var scroller: CenterSmoothScroller? = null

    constructor(context: Context?, orientation: Int, reverseLayout: Boolean) : super(context, orientation, reverseLayout) {
        context?.let {
            scroller = CenterSmoothScroller(it)
        }
    }

    constructor(context: Context?,
                attrs: AttributeSet?,
                defStyleAttr: Int,
                defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes){
        context?.let {
            scroller = CenterSmoothScroller(it)
        }
    }


    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        }catch (e: Exception){

        }
    }

    fun smoothScrollToPosition(position: Int) {
        scroller?.let {
            // 0 scrolls the target view to the middle of the list
            it.setDirection(0)
            it.targetPosition = position
            startSmoothScroll(it)
        }
    }

    private inner class CenterSmoothScroller(context: Context) : LinearSmoothScroller(context) {
        /**
         * -1 snaps the view to the start and 1 snaps it to the end. 0 or any other value centers
         * it, and the setting stays until it is changed.
         */
        private var direction = -1
        fun setDirection(direction: Int) {
            this.direction = direction
        }

        override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
            // The scroller is an inner class so it can use the manager's own direction vector for
            // the target.
            return this@FilterLinearLayoutManager.computeScrollVectorForPosition(targetPosition)
        }

        override fun calculateDtToFit(viewStart: Int,
                                      viewEnd: Int,
                                      boxStart: Int,
                                      boxEnd: Int,
                                      snapPreference: Int): Int {
            return when (this.direction) {
                -1 -> {
                    super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, -1)
                }
                // For a box from 0 to 1000 and a view from 700 to 900, the result is 500 - 800 =
                // -300, which moves the view 300 px toward the start so its center lands on the
                // box center.
                0 -> {
                    (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2)
                }
                1 -> {
                    super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, 1)
                }
                else -> {
                    (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2)
                }
            }
        }

        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics?): Float {
            return displayMetrics?.let {
                // At 480 dpi this is 150/480, about 0.31 ms per pixel.
                150f / displayMetrics.densityDpi
            } ?: super.calculateSpeedPerPixel(displayMetrics)
        }

        protected override fun calculateTimeForScrolling(dx: Int): Int {
            // Any distance passed here is timed at 100 ms, whatever the number of pixels.
            return 100
        }
    }
}
