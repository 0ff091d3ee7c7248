/*
 * Builds a full-size overlay in code with a translucent top bar and a centred title pinned to the
 * bottom edge. The top bar holds a close button and share and download buttons. Each button click
 * becomes an ImageOverlayEvent passed to viewModel.onEvent, so the view only does layout and
 * forwards clicks. The init block runs its configure and add steps in a fixed order, because
 * placing the share button relies on the download button already existing. When the context is a
 * LifecycleOwner, the view also starts viewModel.observeEvents in that owner's lifecycleScope and
 * passes itself in, so the view model can act on the view.
 */
package com.fendator.capacitor.plugin.imageGallery.overlay

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.fendator.capacitor.R
import kotlinx.coroutines.launch

class ImageOverlayView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0,
    private val viewModel: ImageOverlayViewModel
) : ConstraintLayout(context, attributeSet, defStyleAttr) {

    /**
     * Bar holding the buttons; it is created with the view, and the steps called from init fill
     * it.
     */
    private val contentViewLayout = ConstraintLayout(context)

    private val imageTitleTextView = TextView(context)

    /**
     * lateinit because these buttons are only created inside addDownloadButton and addShareButton,
     * which init calls after the field initialisers have run.
     */
    private lateinit var downloadButton: ImageButton
    private lateinit var shareButton: ImageButton

    init {
        configureContentView()
        configureTitleTextView()
        configureBackButton()
        addDownloadButton()
        addShareButton()

        // If the context is not a LifecycleOwner, owner is null and no event observation is
        // started, though the buttons still send their events to the view model.
        val owner = context as? LifecycleOwner
        // Coroutines in lifecycleScope are cancelled when the owner's lifecycle is destroyed,
        // which also ends the observeEvents call.
        owner?.lifecycleScope?.launch {
            viewModel.observeEvents(
                owner, this@ImageOverlayView
            )
        }
    }

    private fun configureContentView() {
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )

        contentViewLayout.id = generateViewId()
        // A height of 0 means MATCH_CONSTRAINT in a ConstraintLayout, so the bar's height is set
        // by its constraints rather than by its content.
        contentViewLayout.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            0
        )
        // setPadding takes raw pixels, not dp: 50 px at both sides and none at top or bottom.
        contentViewLayout.setPadding(HOR_PADDING, VER_PADDING, HOR_PADDING, VER_PADDING)
        contentViewLayout.setBackgroundColor(BACKGROUND_COL)

        addView(contentViewLayout)
    }

    private fun configureTitleTextView() {
        imageTitleTextView.id = R.id.image_overlay_tv_image_title
        imageTitleTextView.setTextColor(IMAGE_TITLE_TINT)
        imageTitleTextView.setBackgroundColor(BACKGROUND_COL)
        imageTitleTextView.setPadding(
            TITLE_PADDING_HOR,
            TITLE_PADDING_TOP,
            TITLE_PADDING_HOR,
            TITLE_PADDING_BOTTOM
        )
        imageTitleTextView.textAlignment = TEXT_ALIGNMENT_CENTER
        imageTitleTextView.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        addView(imageTitleTextView)

        // The set is cloned after addView so that it contains the title's ID; START and END to the
        // parent with a MATCH_PARENT width, plus BOTTOM, stretch the title along the bottom edge.
        val constraintSet = ConstraintSet()
        constraintSet.clone(this)
        constraintSet.connect(
            imageTitleTextView.id,
            ConstraintSet.START,
            ConstraintSet.PARENT_ID,
            ConstraintSet.START
        )
        constraintSet.connect(
            imageTitleTextView.id,
            ConstraintSet.END,
            ConstraintSet.PARENT_ID,
            ConstraintSet.END
        )
        constraintSet.connect(
            imageTitleTextView.id,
            ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID,
            ConstraintSet.BOTTOM
        )
        constraintSet.applyTo(this)
    }

    private fun configureBackButton() {
        val imageButton = ImageButton(context)
        // A generated ID is needed because ConstraintSet connections refer to views by ID.
        imageButton.id = generateViewId()
        imageButton.setOnClickListener {
            viewModel.onEvent(ImageOverlayEvent.BackButtonPressed)
        }
        imageButton.setImageResource(RES_BACK_BUTTON)
        imageButton.setColorFilter(IMAGE_TITLE_TINT)
        imageButton.setBackgroundColor(CONTAINER_BACKGROUND_COL)
        imageButton.contentDescription = imageButton.context.getString(R.string.CloseButtonTitle)
        imageButton.layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.MATCH_PARENT
        )
        contentViewLayout.addView(imageButton)
        val constraintSet = ConstraintSet()
        constraintSet.clone(this)
        constraintSet.connect(
            imageButton.id,
            ConstraintSet.START,
            ConstraintSet.PARENT_ID,
            ConstraintSet.START
        )
        constraintSet.connect(
            imageButton.id,
            ConstraintSet.TOP,
            ConstraintSet.PARENT_ID,
            ConstraintSet.TOP
        )
        constraintSet.applyTo(this)
    }


    private fun addDownloadButton() {
        downloadButton = ImageButton(context)
        downloadButton.apply {
            this.id = ConstraintLayout.generateViewId()
            this.contentDescription = this.context.getString(R.string.DownloadButtonTitle)
            this.layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT
            )
            this.setImageResource(RES_DOWNLOAD_BUTTON)
            this.setBackgroundColor(CONTAINER_BACKGROUND_COL)
            this.setColorFilter(DOWNLOAD_END_TINT)
            this.setOnClickListener {
                viewModel.onEvent(ImageOverlayEvent.DownloadButtonPressed)
            }
        }

        contentViewLayout.addView(
            downloadButton
        )
        val constraintSet = ConstraintSet()
        // The set is cloned from contentViewLayout and applied to it, so PARENT_ID here means the
        // bar, which puts the download button in the bar's top end corner.
        constraintSet.clone(this.contentViewLayout)
        constraintSet.connect(
            downloadButton.id,
            ConstraintSet.END,
            ConstraintSet.PARENT_ID,
            ConstraintSet.END
        )
        constraintSet.connect(
            downloadButton.id,
            ConstraintSet.TOP,
            ConstraintSet.PARENT_ID,
            ConstraintSet.TOP
        )
        constraintSet.applyTo(contentViewLayout)
    }

    private fun addShareButton() {
        shareButton = ImageButton(context)
        shareButton.apply {
            this.id = ConstraintLayout.generateViewId()
            this.contentDescription = this.context.getString(R.string.ShareButtonTitle)
            this.layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT
            )
            this.setImageResource(RES_SHARE_BUTTON)
            this.setColorFilter(IMAGE_TITLE_TINT)
            this.setBackgroundColor(CONTAINER_BACKGROUND_COL)
            this.setOnClickListener {
                viewModel.onEvent(ImageOverlayEvent.ShareButtonPressed)
            }
        }

        contentViewLayout.addView(
            shareButton
        )
        val constraintSet = ConstraintSet()
        constraintSet.clone(this.contentViewLayout)
        constraintSet.connect(
            shareButton.id,
            ConstraintSet.TOP,
            ConstraintSet.PARENT_ID,
            ConstraintSet.TOP
        )
        // When called from init this is always true, because addDownloadButton runs first; the
        // share button then sits to the start side of the download button with a 50 px margin. The
        // else branch only applies if the call order changes, and it puts the share button at the
        // bar's end instead.
        if (::downloadButton.isInitialized) {
            constraintSet.connect(
                shareButton.id,
                ConstraintSet.END,
                downloadButton.id,
                ConstraintSet.START,
                HOR_PADDING
            )
        } else {
            constraintSet.connect(
                shareButton.id,
                ConstraintSet.END,
                ConstraintSet.PARENT_ID,
                ConstraintSet.END
            )
        }
        constraintSet.applyTo(contentViewLayout)
    }

    private companion object {
        /**
         * ARGB value: alpha 0x66 (102 of 255, about 40%) over black gives a see-through dark
         * backdrop for both the bar and the title.
         */
        const val BACKGROUND_COL = 0x66000000
        const val CONTAINER_BACKGROUND_COL = Color.TRANSPARENT
        const val IMAGE_TITLE_TINT = Color.WHITE
        const val DOWNLOAD_END_TINT = Color.WHITE

        const val HOR_PADDING = 50
        const val VER_PADDING = 0

        /**
         * Pixel paddings for the title: 15 px at each side and 3 px on top; the 60 px bottom
         * padding lifts the text above the bottom edge.
         */
        const val TITLE_PADDING_HOR = 15
        const val TITLE_PADDING_TOP = 3
        const val TITLE_PADDING_BOTTOM = 60

        const val RES_BACK_BUTTON = R.drawable.ic_baseline_close
        const val RES_DOWNLOAD_BUTTON = R.drawable.download_icon
        const val RES_SHARE_BUTTON = R.drawable.share_icon
    }

}
