package com.talvedor.lushu.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.FileInputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Stand-in for the phone's PDF renderer under Robolectric, whose android.graphics.pdf.PdfRenderer
 * is native and can't open a file. It reads the document with pdfbox-android: the page count and
 * each page's size in points from the file, and a page rendered by pdfbox, drawn into the bitmap
 * through the given clip and transform (or fitted to it, as the platform does without one).
 * Registered with [ShadowPdfRendererPage] in robolectric.properties, for the tests and the launcher.
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var realRenderer: PdfRenderer
    internal lateinit var document: PDDocument
    internal val renderer by lazy { PDFRenderer(document) }

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // pdfbox reads its glyph lists and standard fonts from the app's assets.
        if (!PDFBoxResourceLoader.isReady()) PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
        // The stream is left open: its caller closes the descriptor.
        document = PDDocument.load(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until document.numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    protected fun close() = document.close()
}

/** One page of [ShadowPdfRenderer]: its size in points and its rendering. */
@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var owner: ShadowPdfRenderer
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        owner = Shadow.extract(renderer)
        this.index = index
    }

    private val size: Pair<Int, Int>
        get() {
            val page = owner.document.getPage(index)
            val box = page.cropBox
            val quarterTurned = page.rotation % 180 != 0
            val width = box.width.toInt()
            val height = box.height.toInt()
            return if (quarterTurned) height to width else width to height
        }

    @Implementation
    protected fun getIndex(): Int = index

    @Implementation
    protected fun getWidth(): Int = size.first

    @Implementation
    protected fun getHeight(): Int = size.second

    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val (width, height) = size
        val bounds = destClip ?: Rect(0, 0, destination.width, destination.height)
        val toBitmap = transform?.let(::Matrix) ?: Matrix().apply {
            setRectToRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), RectF(bounds), Matrix.ScaleToFit.FILL)
        }
        // pdfbox draws the page at the transform's scale; the result is then placed by the transform.
        val scale = toBitmap.mapRadius(1f).coerceIn(0.05f, 8f)
        val image = owner.renderer.renderImage(index, scale)
        val placement = Matrix().apply {
            setScale(1f / scale, 1f / scale)
            postConcat(toBitmap)
        }
        Canvas(destination).apply {
            clipRect(bounds)
            drawBitmap(image, placement, Paint(Paint.FILTER_BITMAP_FLAG))
        }
        image.recycle()
    }

    @Implementation
    protected fun close() = Unit
}
