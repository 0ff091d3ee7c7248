/*
 * Robolectric gives each PdfRenderer one instance of this class. The constructor reads the file
 * once and keeps one size per page. openPage builds a real Page through its hidden constructor,
 * which the nested Page class takes over, and that constructor looks its size up in the renderer's
 * list by index.
 */
package com.fendator.capacitor.start

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * A plain stand-in for the phone's PDF renderer, which Robolectric lacks: it finds the pages and
 * their sizes in the file's page objects, and renders each page as a blank white sheet.
 */
@Implements(PdfRenderer::class)
class PdfRendererStandIn {

    @RealObject
    private lateinit var realRenderer: PdfRenderer

    internal var pageSizes: List<Pair<Int, Int>> = emptyList()

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // ISO-8859-1 maps every byte to one character, so binary streams decode without error and
        // the PDF keywords stay matchable.
        val text = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        // Gives one size per page dictionary, in file order. For example, "/MediaBox [0 0 595.28
        // 841.89]" gives 595 to 841, because the numbers are truncated. A page with no box gives
        // LETTER.
        pageSizes = PAGE.findAll(text).map { page ->
            MEDIA_BOX.find(page.value)?.destructured?.let { (width, height) ->
                width.toDouble().toInt() to height.toDouble().toInt()
            } ?: LETTER
        }.toList()
    }

    @Implementation
    protected fun getPageCount(): Int = pageSizes.size

    /**
     * The index is not checked here. One past the last page fails in Page's constructor with
     * IndexOutOfBoundsException.
     */
    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, realRenderer),
        ClassParameter.from(Int::class.javaPrimitiveType, index)
    )

    @Implementation
    protected fun close() = Unit

    @Implements(PdfRenderer.Page::class)
    class Page {
        private var size = LETTER

        @Implementation
        protected fun __constructor__(renderer: PdfRenderer, index: Int) {
            size = Shadow.extract<PdfRendererStandIn>(renderer).pageSizes[index]
        }

        @Implementation
        protected fun getWidth(): Int = size.first

        @Implementation
        protected fun getHeight(): Int = size.second

        @Implementation
        protected fun render(destination: Bitmap, clip: Rect?, transform: Matrix?, renderMode: Int) {
            // Clip, transform and mode are ignored: the whole bitmap turns white.
            destination.eraseColor(Color.WHITE)
        }

        @Implementation
        protected fun close() = Unit
    }

    private companion object {
        /**
         * "(?!s)" skips /Pages tree nodes. The match ends at the first ">>", so only the text up
         * to there is searched for a MediaBox.
         */
        val PAGE = Regex("""/Type\s*/Page(?!s).*?>>""", RegexOption.DOT_MATCHES_ALL)
        /**
         * Captures the box's third and fourth numbers, which are used as width and height.
         */
        val MEDIA_BOX = Regex("""/MediaBox\s*\[\s*[\d.]+\s+[\d.]+\s+([\d.]+)\s+([\d.]+)""")
        val LETTER = 612 to 792
    }
}
