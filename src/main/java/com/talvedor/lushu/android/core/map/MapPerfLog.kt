package com.talvedor.lushu.android.core.map

import android.util.Log

// Map performance instrumentation. `isLoggable(TAG, DEBUG)` gates the whole thing:
// with the tag unset (the default) every entry point is a boolean-flag early-return.
// Enable per-run with:
//   adb shell setprop log.tag.MapPerf DEBUG
object MapPerfLog {
    private const val TAG = "MapPerf"

    val enabled: Boolean get() = Log.isLoggable(TAG, Log.DEBUG)

    /** Accumulated addMarker cost, reported in the render log. */
    internal var addMarkerNs = 0L

    /**
     * The block always runs and its result is returned; its cost is added to addMarkerNs only
     * while enabled.
     */
    fun <T> timedAddMarker(block: () -> T): T =
        if (!enabled) block() else {
            val t = System.nanoTime()
            // addMarkerNs is never reset in this object, so render reports the running total.
            block().also { addMarkerNs += System.nanoTime() - t }
        }

    fun now(): Long = System.nanoTime()

    // The thread name is cut at its first space to keep the line short.
    fun step(name: String, startNs: Long, detail: String = "") {
        if (!enabled) return
        val ms = ms(startNs, now())
        val thread = Thread.currentThread().name.substringBefore(" ")
        // trimEnd drops the trailing space when detail is empty.
        Log.d(TAG, "step $name took=${ms}ms thread=$thread $detail".trimEnd())
    }

    fun rebuild(polylines: Int, startNs: Long) {
        if (!enabled) return
        Log.d(TAG, "rebuild clear+polylines=$polylines took=${ms(startNs, now())}ms")
    }

    /**
     * The timestamps are consecutive phase ends. Each phase is the gap from the previous one, and
     * photos runs up to now.
     */
    fun render(
        trigger: String, annotations: Int, clusters: Int, singles: Int,
        startNs: Long, removedNs: Long, clusteredNs: Long,
        labeledNs: Long, markedNs: Long,
    ) {
        if (!enabled) return
        val now = now()
        Log.d(
            TAG,
            "render trigger=$trigger n=$annotations clusters=$clusters singles=$singles" +
                " remove=${ms(startNs, removedNs)}ms" +
                " cluster=${ms(removedNs, clusteredNs)}ms" +
                " labels=${ms(clusteredNs, labeledNs)}ms" +
                " markers=${ms(labeledNs, markedNs)}ms" +
                "(addMarker=${addMarkerNs / 1_000_000}ms)" +
                " photos=${ms(markedNs, now)}ms" +
                " total=${ms(startNs, now)}ms",
        )
    }

    /**
     * Integer division truncates: 1,999,999 ns reports as 1 ms.
     */
    private fun ms(from: Long, to: Long): Long = (to - from) / 1_000_000
}
