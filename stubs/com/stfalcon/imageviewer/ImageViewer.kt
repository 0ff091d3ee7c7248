// A small replacement, written for this app, for the image viewer library that no registry here
// serves: only the members that the app calls.
package com.stfalcon.imageviewer

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.stfalcon.imageviewer.viewer.viewholder.DefaultViewHolder

/**
 * A full-screen viewer that pages through items, one holder a page, with an overlay view on top.
 */
class ImageViewer<T>(
    context: Context,
    private val items: List<T>,
    private val createHolder: () -> DefaultViewHolder<T>
) {
    var startPosition = 0
    var overlayView: View? = null
    var onPageChange: ((Int) -> Unit)? = null

    private val holders = mutableMapOf<Int, DefaultViewHolder<T>>()
    private val pager = ViewPager(context).apply { id = View.generateViewId() }
    private val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)

    fun show() {
        pager.adapter = Adapter()
        pager.currentItem = startPosition
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                onPageChange?.invoke(position)
            }
        })
        val root = FrameLayout(dialog.context)
        root.addView(pager)
        overlayView?.let { root.addView(it) }
        dialog.setContentView(root)
        dialog.show()
        onPageChange?.invoke(startPosition)
    }

    fun dismiss() {
        dialog.dismiss()
    }

    private inner class Adapter : PagerAdapter() {

        override fun getCount() = items.size

        override fun isViewFromObject(view: View, item: Any) =
            (item as DefaultViewHolder<*>).itemView === view

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val holder = createHolder()
            holder.bind(position, items[position])
            container.addView(holder.itemView)
            holders[position] = holder
            return holder
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            container.removeView((item as DefaultViewHolder<*>).itemView)
            holders.remove(position)
        }

        override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) {
            holders.values.forEach { it.setIsVisible(it === item) }
        }
    }
}
