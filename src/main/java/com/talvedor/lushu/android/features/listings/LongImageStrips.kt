/*
 * Downloads a long image once into the app cache under a hash of its URL, reads only its
 * dimensions, and exposes the result as Compose state, so pixels are decoded later one height
 * range at a time. rememberLongImage runs loadLongImage on the IO dispatcher and closes the ready
 * source when it is replaced or leaves composition. The two pure helpers pick slice bounds and a
 * decode sample size, and LongImageStrip decodes one range in the background.
 */
package com.talvedor.lushu.android.features.listings

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** 每段逻辑切片的原图高度（px）。 */
internal const val LONG_IMAGE_STRIP_HEIGHT: Int = 1600

/** 长图下载共用的 HTTP 客户端，首次使用时创建。 */
private val longImageHttp: OkHttpClient by lazy { OkHttpClient() }

/**
 * 按原图高度算切片范围。纯函数。
 *
 * 切片按 [stripHeight] 等分；最后一段可短于 [stripHeight]。
 * 该拆分只节省图片解码/绘制内存；下载文件仍是整张原图。
 */
internal fun longImageStripRanges(
  height: Int,
  stripHeight: Int = LONG_IMAGE_STRIP_HEIGHT,
): List<IntRange> {
  // Non-positive inputs yield no strips, which also keeps a zero step from reaching `step`, where
  // it would throw.
  if (height <= 0 || stripHeight <= 0) return emptyList()

  // Example: height 3500 with the default 1600 gives 0..1599, 1600..3199 and 3200..3499.
  return (0 until height step stripHeight).map { top ->
    top until minOf(top + stripHeight, height)
  }
}

/**
 * 算 [BitmapFactory.Options.inSampleSize]：取 2 的幂，使采样后宽度仍 ≥ [targetWidth]。
 *
 * 切片按目标宽度解码，避免把整张大图按原始分辨率解码。
 */
internal fun longImageSampleSize(
  sourceWidth: Int,
  targetWidth: Int,
): Int {
  // Invalid widths fall back to 1, meaning no downsampling.
  if (sourceWidth <= 0 || targetWidth <= 0) return 1

  var s = 1
  // Example: source 4000 and target 900 give 4, because 4000/8 = 500 would drop below the target.
  while (sourceWidth / (s * 2) >= targetWidth) s *= 2
  return s
}

/**
 * 把原图整文件落缓存，并读出宽高供切片解码用。失败返回 [LongImageState.Failed]。
 *
 * 不直接把整张 Bitmap 持到内存，切片按需解码。
 */
@Composable
internal fun rememberLongImage(url: String): LongImageState {
  val context = LocalContext.current
  // Keyed by url, so a new url resets the state to Loading.
  val state = remember(url) { mutableStateOf<LongImageState>(LongImageState.Loading) }

  LaunchedEffect(url) {
    state.value = withContext(Dispatchers.IO) { loadLongImage(context, url) }
  }

  val source = (state.value as? LongImageState.Ready)?.source
  // Keyed on the source, so the previous one is closed when a new Ready arrives or this leaves
  // composition.
  DisposableEffect(source) {
    onDispose { source?.close() }
  }
  return state.value
}

internal fun loadLongImage(
  context: android.content.Context,
  url: String,
): LongImageState {
  // Any exception, including a non-success HTTP code, ends as Failed.
  return runCatching {
    val dir = File(context.cacheDir, "long-images").apply { mkdirs() }
    // The hex SHA-1 of the URL gives each URL one stable cache file name.
    val key = MessageDigest.getInstance("SHA-1")
      .digest(url.toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }
    val file = File(dir, key)

    // An empty file is treated as missing and downloaded again.
    if (!file.exists() || file.length() == 0L) {
      // Copying into a .part file and renaming means the final name only exists after a full copy;
      // an interrupted download leaves no entry, so the next call retries.
      val tmp = File(dir, "$key.part")
      longImageHttp
        .newCall(Request.Builder().url(url).build())
        .execute()
        .use { response ->
          check(response.isSuccessful) { "HTTP ${response.code}" }
          FileOutputStream(tmp).use { output -> response.body!!.byteStream().copyTo(output) }
        }
      check(tmp.renameTo(file))
    }

    // Only the header dimensions are read; no pixel memory is allocated.
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, options)
    // Non-positive sizes mean the file could not be decoded, and the check turns that into Failed.
    check(options.outWidth > 0 && options.outHeight > 0)

    LongImageState.Ready(
      LongImageSource(
        file = file,
        width = options.outWidth,
        height = options.outHeight,
      ),
    )
  }.getOrElse { LongImageState.Failed }
}

/** 解码并渲染单段长图切片。 */
@Composable
internal fun LongImageStrip(
  source: LongImageSource,
  range: IntRange,
  targetWidthPx: Int,
  modifier: Modifier = Modifier,
  onDecodeFailure: () -> Unit,
) {
  val bitmap = remember(source.file, range) { mutableStateOf<ImageBitmap?>(null) }

  LaunchedEffect(source.file, range, targetWidthPx) {
    val result = withContext(Dispatchers.IO) {
      try {
        Result.success(source.decode(range, targetWidthPx).asImageBitmap())
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        Result.failure(error)
      }
    }
    result
      .onSuccess { decoded -> bitmap.value = decoded }
      .onFailure { error ->
        Log.w(
          "LongImageStrip",
          "Segment decode failed: ${error.javaClass.simpleName}",
        )
        onDecodeFailure()
      }
  }

  // IntRange is inclusive, so 0..1599 gives 1600; the floor of 1 keeps the aspect ratio from
  // dividing by zero.
  val sliceHeight = (range.last + 1 - range.first).coerceAtLeast(1)

  Box(
    modifier = modifier
      .fillMaxWidth()
      .aspectRatio(source.width / sliceHeight.toFloat()),
    contentAlignment = Alignment.TopStart,
  ) {
    bitmap.value?.let { decoded ->
      Image(
        bitmap = decoded,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.FillBounds,
      )
    }
  }
}
