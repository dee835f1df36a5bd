/*
 * The outer class only holds the inner decoration, so a GridSpacingItem is created through an
 * instance. Horizontal offsets are split by column so that every column gives up the same total
 * width. Vertical offsets depend only on whether an item is in the first row.
 */
package com.soldenia.tesdopi.helper.gridSpacingItemDecoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class GridSpacingItemDecoration {
    /**
     * Equal spacing between the columns of a grid. includeEdge also spaces the outer edges;
     * useReverseLayout swaps top and bottom for a grid laid out from the bottom.
     */
    inner class GridSpacingItem(
        private val spanCount: Int,
        private val spacing: Int,
        private val includeEdge: Boolean,
        private val useReverseLayout: Boolean
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            // Taking position % spanCount as the column assumes every item takes exactly one span.
            val column = position % spanCount
            var top: Int
            var bottom = 0
            if (includeEdge) {
                // For spanCount 3 and spacing 30, the columns get left/right of 30/10, 20/20 and
                // 10/30. Every gap and both edges are 30, and each item gives up 40.
                outRect.left = spacing - column * spacing / spanCount
                outRect.right = (column + 1) * spacing / spanCount
                // Only the first row gets spacing above; every row gets spacing below.
                top = if (position < spanCount) spacing else 0
                bottom = spacing
            } else {
                // With the same numbers, the columns get 0/20, 10/10 and 20/0. That leaves gaps of
                // 30 and nothing at the outer edges.
                outRect.left = column * spacing / spanCount
                outRect.right = spacing - (column + 1) * spacing / spanCount
                top = if (position >= spanCount) spacing else 0
            }
            // Swaps top and bottom in place: bottom takes top's value, and also then gives top the
            // old bottom.
            if (useReverseLayout) top = bottom.also { bottom = top }
            outRect.top = top
            outRect.bottom = bottom
        }
    }
}
