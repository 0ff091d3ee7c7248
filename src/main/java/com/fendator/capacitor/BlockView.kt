/*
 * Builds the lock screen in code rather than from XML. A vertical column holding the icon, the
 * title, the message and the button is centred inside a padded ConstraintLayout that is painted
 * with the colour set's background. The caller places the returned layout, and onClick is the only
 * way the block reacts to the user.
 */
package com.fendator.capacitor

import android.app.Activity
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.fendator.capacitor.util.system.ColorSet

/**
 * The screen that covers the app while it is locked: the lock icon, a title, a message and a
 * button that asks to unlock, centred.
 */
object BlockView {

    /**
     * This is in pixels, not dp, because setPadding takes pixels; each text gets half of it as
     * space above.
     */
    private const val PADDING = 64

    fun init(
        activity: Activity,
        drawable: Drawable?,
        title: String,
        message: String,
        buttonTitle: String,
        colorSet: ColorSet,
        onClick: () -> Unit
    ): ConstraintLayout {
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(ImageView(activity).apply { setImageDrawable(drawable) })
            listOf(title, message).forEach { text ->
                addView(TextView(activity).apply {
                    this.text = text
                    gravity = Gravity.CENTER
                    setPadding(0, PADDING / 2, 0, 0)
                    setTextColor(colorSet.text)
                    // The title is found by comparing texts, so a message that equals the title
                    // also gets 22sp.
                    if (text == title) setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
                })
            }
            addView(Button(activity).apply {
                text = buttonTitle
                setTextColor(colorSet.buttonText)
                setBackgroundColor(colorSet.buttonBackground)
                setOnClickListener { onClick() }
            })
        }
        return ConstraintLayout(activity).apply {
            setBackgroundColor(colorSet.background)
            setPadding(PADDING, PADDING, PADDING, PADDING)
            // A width of 0 means match constraints, so with start and end tied to the parent the
            // column fills the padded width, and the top and bottom ties centre it vertically.
            addView(column, ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT).apply {
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            })
        }
    }
}
