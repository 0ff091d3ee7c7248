package com.fendator.capacitor

import android.app.Activity
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.fendator.capacitor.util.system.ColorSet

/**
 * The screen that covers the app while it is locked: the lock icon, a title, a message and a
 * button that asks to unlock.
 */
object BlockView {

    private const val PADDING = 64
    private const val SPACING = 32

    fun init(
        activity: Activity,
        drawable: Drawable?,
        title: String,
        message: String,
        buttonTitle: String,
        colorSet: ColorSet,
        onClick: () -> Unit
    ): ConstraintLayout {
        val layout = ConstraintLayout(activity).apply {
            id = ConstraintLayout.generateViewId()
            setBackgroundColor(colorSet.background)
            setPadding(PADDING, PADDING, PADDING, PADDING)
        }
        val icon = ImageView(activity).apply {
            id = ConstraintLayout.generateViewId()
            setImageDrawable(drawable)
        }
        val titleView = TextView(activity).apply {
            id = ConstraintLayout.generateViewId()
            text = title
            gravity = Gravity.CENTER
            setTextColor(colorSet.text)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
        }
        val messageView = TextView(activity).apply {
            id = ConstraintLayout.generateViewId()
            text = message
            gravity = Gravity.CENTER
            setTextColor(colorSet.text)
        }
        val button = Button(activity).apply {
            id = ConstraintLayout.generateViewId()
            text = buttonTitle
            setTextColor(colorSet.buttonText)
            setBackgroundColor(colorSet.buttonBackground)
            setOnClickListener { onClick() }
        }
        val views = listOf(icon, titleView, messageView, button)
        views.forEach {
            layout.addView(it, ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT))
        }

        // The four views form a vertical chain centred in the screen, each as wide as the layout.
        val constraintSet = ConstraintSet()
        constraintSet.clone(layout)
        views.forEach { view ->
            constraintSet.connect(view.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            constraintSet.connect(view.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        }
        constraintSet.createVerticalChain(
            ConstraintSet.PARENT_ID, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM,
            views.map { it.id }.toIntArray(), null, ConstraintSet.CHAIN_PACKED
        )
        views.drop(1).forEach { constraintSet.setMargin(it.id, ConstraintSet.TOP, SPACING) }
        constraintSet.applyTo(layout)
        return layout
    }
}
