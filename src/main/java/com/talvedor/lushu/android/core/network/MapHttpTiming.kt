/*
 * Logs elapsed milliseconds for each OkHttp stage of a call under the "MapHttp" tag. Each instance
 * takes a process-wide sequence id and a start time when the factory creates it for a call. Every
 * overridden event funnels into stage, which measures from that start. The log order therefore
 * follows the order in which OkHttp fires the events, and the id keeps the lines of concurrent
 * calls apart.
 */
package com.talvedor.lushu.android.core.network

import android.util.Log
import com.talvedor.lushu.android.core.map.MapPerfLog
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

/**
 * OkHttp [EventListener] that logs stage timings for the map route-by-bounds call.
 * Only that call gets a listener, and only while MapPerfLog is enabled; every other call
 * uses EventListener.NONE.
 */
class MapHttpTiming : EventListener() {
    /**
     * Taken from the shared atomic counter, so each instance gets a distinct id even when calls
     * are created concurrently.
     */
    private val id: Long = sequence.incrementAndGet()
    /**
     * Captured at construction, which happens when the factory runs for the call, so every elapsed
     * value is relative to that moment.
     */
    private val startNs: Long = System.nanoTime()

    private fun stage(
        name: String,
        suffix: String = ""
    ) {
        // Integer division truncates, so 1_999_999 ns logs as 1 ms.
        val ms = (System.nanoTime() - startNs) / 1_000_000
        // trimEnd drops the trailing space left when the suffix is empty.
        Log.d("MapHttp", "id=$id stage=$name elapsedMs=$ms $suffix".trimEnd())
    }

    override fun callStart(call: Call) = stage("start")

    override fun dnsStart(call: Call, domainName: String) = stage("dnsStart")

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) =
        stage("dnsEnd")

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) =
        stage("connectStart")

    override fun secureConnectStart(call: Call) = stage("tlsStart")

    override fun secureConnectEnd(call: Call, handshake: Handshake?) = stage("tlsEnd")

    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) =
        stage("connectEnd")

    override fun connectionAcquired(call: Call, connection: Connection) = stage("connectionAcquired")

    override fun requestHeadersEnd(call: Call, request: Request) {
        // A substring test, so "gzip, deflate" counts as true; a missing header gives false.
        val acceptsGzip = request.header("Accept-Encoding")?.contains("gzip") == true
        stage("requestSent", "acceptsGzip=$acceptsGzip")
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        // Unlike the request check, this needs the header to equal "gzip" exactly.
        stage("headers", "status=${response.code} gzip=${response.header("Content-Encoding") == "gzip"}")
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) = stage("bodyEnd", "bytes=$byteCount")

    override fun callEnd(call: Call) = stage("end")

    /**
     * Only the exception's class name is logged, not its message.
     */
    override fun callFailed(call: Call, ioe: IOException) = stage("failed", "type=${ioe.javaClass.simpleName}")

    companion object {
        private val sequence = AtomicLong()

        /** Attaches timing only to the map route-by-bounds call. */
        val factory: EventListener.Factory =
            EventListener.Factory { call ->
                if (MapPerfLog.enabled &&
                    safeCallLabel(call.request()) == "PtlsApiService.mapRoutesByBounds"
                ) {
                    // A fresh instance for each matching call, so ids and start times are never
                    // shared between calls.
                    MapHttpTiming()
                } else {
                    EventListener.NONE
                }
            }
    }
}
