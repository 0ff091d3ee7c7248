// A small replacement, written for this app, for the image viewer library that no registry here
// serves: only the members that the app calls.
package com.stfalcon.imageviewer.viewer.viewholder

import android.view.View

/**
 * One page of the viewer: bind shows an item in itemView, and setIsVisible tells the holder
 * whether its page is the one shown.
 */
abstract class DefaultViewHolder<T>(val itemView: View) {

    abstract fun bind(position: Int, image: T)

    abstract fun setIsVisible(isVisible: Boolean)
}
