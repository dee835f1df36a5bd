/*
 * A ViewPager whose pages come from CarouselViewAdapter. instantiateItem builds each page on
 * demand as one ImageView showing a PickerItem's drawable, adds it to the container and returns
 * the view itself as the page key. destroyItem removes that same view again, so the pager holds
 * only the pages it currently keeps alive.
 */
package com.soldenia.tesdopi.component.carouselpicker

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * A horizontal picker of images: one page per item, and CustomPageTransformer shrinks the pages
 * as they leave the centre.
 */
class CarouselPicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    init {
        setPageTransformer(false, CustomPageTransformer())
        // With clipping off, pages can draw outside their own bounds instead of being cut off at
        // the pager's child edges.
        clipChildren = false
    }

    interface PickerItem {
        @get:DrawableRes
        val drawable: Int
    }

    class DrawableItem(@DrawableRes override val drawable: Int) : PickerItem

    /**
     * itemLayout is a layout whose root is an ImageView; 0 means a plain ImageView.
     */
    class CarouselViewAdapter(
        private val context: Context,
        private val items: List<PickerItem>,
        @LayoutRes private val itemLayout: Int
    ) : PagerAdapter() {
        override fun getCount(): Int = items.size

        /**
         * The key that instantiateItem returns is the ImageView itself, so an identity check is
         * the whole test.
         */
        override fun isViewFromObject(view: View, item: Any): Boolean = view === item

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The cast throws if the layout's root is not an ImageView. Inflating with
            // attachToRoot false leaves the addView below as the only place the view joins the
            // container.
            val image = if (itemLayout == 0) ImageView(context)
            else LayoutInflater.from(context).inflate(itemLayout, container, false) as ImageView
            image.setImageResource(items[position].drawable)
            container.addView(image)
            return image
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            container.removeView(item as View)
        }
    }
}
