/*
 * Logs each HTTP exchange to logcat at INFO level as an OkHttp interceptor. Before the call
 * proceeds, it logs the request line, the headers (with Authorization masked) and the body. After
 * the call returns, it logs the status, elapsed time, headers and body. Bodies are read from
 * copies, so the caller can still read the response afterwards. Bodies above a size cap are
 * summarized, long messages are split into chunks, and an IOException is logged with its elapsed
 * time and rethrown.
 */
package com.example.androidemptyproject.net.http

import android.util.Log
import com.example.androidemptyproject.net.api.ApiConfig
import java.io.IOException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer

class HttpLogger(
    private val tag: String = DEFAULT_TAG,
    private val enabled: Boolean = true,
    private val maxBodyLogSize: Long = DEFAULT_MAX_BODY_LOG_SIZE
) : Interceptor {

    companion object {
        const val DEFAULT_TAG = "HttpLogger"
        /**
         * Bodies whose declared length exceeds this (2,097,152 bytes) are only summarized; an
         * unknown length, reported as -1, never exceeds it.
         */
        private const val DEFAULT_MAX_BODY_LOG_SIZE = 2 * 1024 * 1024L // 2 MB
        /**
         * Maximum characters per logcat call; longer messages are split into pieces of this size.
         */
        private const val CHUNK_LOG_SIZE = 3800
        private const val HEADER_DIVIDER = "┌──────── HTTP ────────"
        private const val FOOTER_DIVIDER = "└──────── HTTP END ────"
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // When disabled, the request passes straight through with no timing or logging.
        if (!enabled) return chain.proceed(chain.request())

        val request = chain.request()
        val startNs = System.nanoTime()

        logRequest(request)

        return try {
            val response = chain.proceed(request)
            // Elapsed time is taken as soon as proceed() returns, before the body is read for
            // logging, so it does not include reading the body here.
            logResponse(response, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs))
            response
        } catch (e: IOException) {
            val costMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)
            // Only IOException is logged here; any other exception propagates without a log entry.
            logChunked("→→→ IO 异常（耗时 $costMs ms） ${request.url}\n异常信息: ${e.javaClass.simpleName} - ${e.message}")
            throw e
        }
    }

    private fun logRequest(request: Request) {
        val sb = StringBuilder()
        sb.append("→ ").append(request.method).append(' ').append(request.url).append('\n')


        val headers = request.headers
        sb.append("Headers (").append(headers.size).append("):\n")
        for (i in 0 until headers.size) {
            // 不在日志中输出凭据
            val value = if (headers.name(i).equals(ApiConfig.HEADER_AUTHORIZATION, ignoreCase = true)) "***" else headers.value(i)
            sb.append(headers.name(i)).append(": ").append(value).append('\n')
        }

        request.body?.let { body ->
            sb.append("\n请求体:\n").append(formatRequestBody(body))
        }

        logChunked("$HEADER_DIVIDER\n${sb.toString().trimEnd()}\n")
    }

    private fun logResponse(response: Response, costMs: Long) {
        val sb = StringBuilder()
        // A blank status message is printed as OK whatever the status code is.
        sb.append("← ").append(response.code)
            .append(' ').append(response.message.takeIf { it.isNotBlank() } ?: "OK")
            .append(' ').append(response.request.url)
            .append(" (耗时 ").append(costMs).append(" ms)\n")

        val headers = response.headers
        sb.append("Headers (").append(headers.size).append("):\n")
        for (i in 0 until headers.size) {
            sb.append(headers.name(i)).append(": ").append(headers.value(i)).append('\n')
        }

        response.body?.let { body ->
            sb.append("\n响应体:\n").append(formatResponseBody(body))
        }

        logChunked(sb.toString().trimEnd() + "\n$FOOTER_DIVIDER")
    }

    private fun formatRequestBody(body: RequestBody): String {
        if (body.contentLength() > maxBodyLogSize) {
            return "[Body 过大跳过] length=${body.contentLength()} bytes, type=${body.contentType()}"
        }
        return try {
            val buffer = Buffer()
            // Serializes the body into a local buffer to get its text.
            body.writeTo(buffer)
            buffer.readString(pickCharset(body.contentType()))
        } catch (t: Throwable) {
            "[无法读取 Body] ${t.javaClass.simpleName}: ${t.message}"
        }
    }

    private fun formatResponseBody(body: ResponseBody): String {
        if (body.contentLength() > maxBodyLogSize) {
            return "[Body 过大跳过] length=${body.contentLength()} bytes, type=${body.contentType()}"
        }
        return try {
            val source = body.source()
            // Buffers the whole body in the source, then reads a clone of that buffer, so the
            // original bytes stay in place for the caller.
            source.request(Long.MAX_VALUE)
            val buffer = source.buffer.clone()
            buffer.readString(pickCharset(body.contentType()))
        } catch (t: Throwable) {
            "[无法读取 Body] ${t.javaClass.simpleName}: ${t.message}"
        }
    }

    private fun pickCharset(contentType: MediaType?): Charset =
        contentType?.charset() ?: Charsets.UTF_8

    /**
     * A 9000-character message becomes three entries of 3800, 3800 and 1400 characters; a split
     * can fall mid-line.
     */
    private fun logChunked(msg: String) {
        if (msg.length <= CHUNK_LOG_SIZE) {
            Log.println(Log.INFO, tag, msg)
            return
        }
        var i = 0
        while (i < msg.length) {
            val end = (i + CHUNK_LOG_SIZE).coerceAtMost(msg.length)
            Log.println(Log.INFO, tag, msg.substring(i, end))
            i = end
        }
    }
}
