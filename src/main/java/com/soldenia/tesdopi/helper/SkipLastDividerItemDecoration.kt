/*
 * getItemOffsets reserves space after every item except the last, and onDraw paints the divider
 * into that space before the items are drawn. Both rely on isLast, which compares a child's
 * adapter position with itemCount - 1. With no context, or no listDivider drawable in the theme,
 * no space is reserved and nothing is drawn.
 */
package com.soldenia.tesdopi.helper

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

/**
 * Like DividerItemDecoration (the theme's listDivider between items), but with no divider after
 * the last item. orientation is RecyclerView.VERTICAL (1) or HORIZONTAL (0).
 */
class SkipLastDividerItemDecoration(context: Context?, private val orientation: Int) :
    RecyclerView.ItemDecoration() {

    /**
     * The styled-attributes array is recycled as soon as the drawable has been read from it.
     */
    private val divider: Drawable? = context?.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider))?.run {
        val drawable = getDrawable(0)
        recycle()
        drawable
    }
    private val bounds = Rect()

    /**
     * An empty or missing adapter gives -1, which is also the RecyclerView.NO_POSITION value.
     */
    private fun isLast(view: View, parent: RecyclerView) =
        parent.getChildAdapterPosition(view) == (parent.adapter?.itemCount ?: 0) - 1

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider
        when {
            divider == null || isLast(view, parent) -> outRect.setEmpty()
            // A vertical list gets the divider's height below each item; a horizontal one gets its
            // width to the right.
            orientation == RecyclerView.VERTICAL -> outRect.set(0, 0, 0, divider.intrinsicHeight)
            else -> outRect.set(0, 0, divider.intrinsicWidth, 0)
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider ?: return
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (isLast(child, parent)) continue
            parent.getDecoratedBoundsWithMargins(child, bounds)
            if (orientation == RecyclerView.VERTICAL) {
                // Adding translationY makes the divider follow an item while it animates. The
                // divider's bottom edge sits on the item's decorated bottom, so it fills the
                // reserved offset.
                val bottom = bounds.bottom + child.translationY.roundToInt()
                // A vertical divider spans the parent's width minus its left and right padding.
                divider.setBounds(parent.paddingLeft, bottom - divider.intrinsicHeight, parent.width - parent.paddingRight, bottom)
            } else {
                val right = bounds.right + child.translationX.roundToInt()
                divider.setBounds(right - divider.intrinsicWidth, parent.paddingTop, right, parent.height - parent.paddingBottom)
            }
            divider.draw(canvas)
        }
    }
}
