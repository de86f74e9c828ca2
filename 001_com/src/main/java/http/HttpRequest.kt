/*
 * Models a serializable HTTP request whose fields are fixed once built, with a Builder used to
 * assemble or change one. create applies a configuration block to a fresh Builder, while modify
 * turns an existing request into a Builder through toBuilder, runs the block and builds a new
 * request. The Builder's range helper writes a Range header in the bytes=start-end form.
 */
package http

import android.os.Bundle
import cl.ResourceInfo
import cl.toUri
import app.json2.toMutableListMap
import java.io.Serializable
import kotlin.time.Duration

class HttpRequest(
    val url: ResourceInfo,
    val method: HttpMethod = HttpMethod.GET,
    val headers: Map<String, List<String>> = emptyMap(),
    val body: Body? = null,
    val extras: Bundle = Bundle(),
    val connectTimeout: Duration? = null,
    val readTimeout: Duration? = null,
    val keepAlive: Boolean = false
) : Serializable {

    fun modify(build: Builder.() -> Unit) = toBuilder().apply(build).build()

    fun toBuilder() =
        Builder(url, method, headers.toMutableListMap(), body, extras, connectTimeout, readTimeout, keepAlive)

    abstract class Body : Serializable

    enum class HttpMethod : Serializable {
        DELETE,
        GET,
        HEAD,
        PATCH,
        POST,
        PUT
    }

    class Builder(
        private val url: ResourceInfo,
        var method: HttpMethod = HttpMethod.GET,
        private var headers: MutableMap<String, List<String>> = mutableMapOf(),
        private var body: Body? = null,
        private var extras: Bundle = Bundle(),
        private var connectTimeout: Duration? = null,
        private var readTimeout: Duration? = null,
        private var keepAlive: Boolean = false
    ) {
        private val uriBuilder = url.toUri().buildUpon()
        /**
         * Replaces any earlier values under exactly this key with one value; keys that differ only
         * in case stay separate entries.
         */
        fun addHeader(key: String, value: String) = apply { headers[key] = mutableListOf(value) }
        fun build() = HttpRequest(
            url,
            method,
            headers.toMap(),
            body,
            extras,
            connectTimeout,
            readTimeout,
            keepAlive
        )

        /**
         * Clamps first to zero and leaves the end off when last is below it: 10..19 gives
         * bytes=10-19, while -5..-1 gives bytes=0-.
         */
        fun range(range: LongRange) = apply {
            val start = range.first.coerceAtLeast(0)
            addHeader("Range", buildString {
                append("bytes=$start-")
                if (range.last >= start) {
                    append(range.last)
                }
            })
        }
    }

    companion object {
        inline fun create(url: ResourceInfo, build: Builder.() -> Unit) = Builder(url).apply(build).build()
    }
}
