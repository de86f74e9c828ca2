/*
 * Serves a package's resources over plain or TLS sockets bound to host and port: each accepted
 * connection gets its own daemon thread, which reads the request line, skips headers, and answers
 * GET or HEAD with what resource() finds, else 404. resource() drops the query, fragment and
 * package base path, takes the media type from the manifest item or the extension table, and
 * passes the addjs names to the pre-processor. stop() closes the socket, ending the accept loop.
 */
package org.readium.nook.sdk.android.launcher.util

import org.readium.nook.sdk.android.ManifestItem
import org.readium.nook.sdk.android.Package
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for the SDK launcher's local web server, which hands a package's resources to the
 * reader's WebView: GET /path serves the resource at that path of the package folder (the query's
 * addjs values name the scripts that the pre-processor may add to a document); anything else is 404.
 */
class EpubServer(private val host: String, private val port: Int, private val pkg: Package?,
                 private val quiet: Boolean, private val preProcessor: DataPreProcessor?) {

    /** Rewrites a resource before it is served; null keeps the resource as it is. */
    interface DataPreProcessor {
        fun handle(data: ByteArray, mediaType: String?, href: String, item: ManifestItem?, scripts: List<String>?): ByteArray?
    }

    @Volatile
    private var serverSocket: ServerSocket? = null

    fun startServer() = start(ServerSocket())

    fun startSecureServer(privateKey: PrivateKey, certificate: Certificate) {
        val password = CharArray(0)
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        keyStore.load(null, null)
        keyStore.setKeyEntry("epub", privateKey, password, arrayOf(certificate))
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keyStore, password)
        val context = SSLContext.getInstance("TLS")
        context.init(keyManagers.keyManagers, null, null)
        start(context.serverSocketFactory.createServerSocket())
    }

    private fun start(socket: ServerSocket) {
        socket.reuseAddress = true
        socket.bind(java.net.InetSocketAddress(InetAddress.getByName(host), port))
        serverSocket = socket
        Thread({
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (e: Exception) { break }
                Thread({ serve(client) }, "EpubServer client").apply { isDaemon = true }.start()
            }
        }, "EpubServer $port").apply { isDaemon = true }.start()
    }

    fun stop() {
        serverSocket?.close()
        serverSocket = null
    }

    private fun serve(client: Socket) = client.use {
        try {
            val input = client.getInputStream().bufferedReader(Charsets.ISO_8859_1)
            val requestLine = input.readLine() ?: return
            while (!input.readLine().isNullOrEmpty()) {
                // headers are not needed
            }
            val parts = requestLine.split(' ')
            val target = if (parts.size > 1) parts[1] else "/"
            val body = if (parts[0] == "GET" || parts[0] == "HEAD") resource(target) else null
            val out = client.getOutputStream()
            if (body == null) {
                respond(out, "404 Not Found", "text/plain", ByteArray(0))
            } else {
                respond(out, "200 OK", body.first, if (parts[0] == "HEAD") ByteArray(0) else body.second)
            }
        } catch (e: Exception) {
            if (!quiet) System.err.println("EpubServer: $e")
        }
    }

    /** The media type and bytes of the resource that a request target names, or null. */
    internal fun resource(target: String): Pair<String, ByteArray>? {
        val pkg = pkg ?: return null
        var path = URLDecoder.decode(target.substringBefore('?').substringBefore('#'), "UTF-8").trimStart('/')
        if (pkg.getBasePath().isNotEmpty() && path.startsWith(pkg.getBasePath())) path = path.substring(pkg.getBasePath().length)
        val data = pkg.readResource(path) ?: return null
        val item = pkg.getManifestItem(path)
        val mediaType = item?.getMediaType() ?: MIME_TYPES[path.substringAfterLast('.', "").lowercase()]
        val scripts = target.substringAfter('?', "").split('&').filter { it.startsWith("addjs=") }
            .map { URLDecoder.decode(it.substring(6), "UTF-8") }
        val processed = preProcessor?.handle(data, mediaType, path, item, scripts) ?: data
        return Pair(mediaType ?: "application/octet-stream", processed)
    }

    private fun respond(out: OutputStream, status: String, mediaType: String, body: ByteArray) {
        out.write(("HTTP/1.1 $status\r\nContent-Type: $mediaType\r\nContent-Length: ${body.size}\r\n" +
                "Connection: close\r\n\r\n").toByteArray(Charsets.ISO_8859_1))
        out.write(body)
        out.flush()
    }

    companion object {
        /** Media types by file extension. */
        @JvmField
        val MIME_TYPES: Map<String, String> = mapOf(
            "html" to "text/html", "htm" to "text/html", "xhtml" to "application/xhtml+xml",
            "xml" to "application/xml", "opf" to "application/oebps-package+xml", "ncx" to "application/x-dtbncx+xml",
            "css" to "text/css", "js" to "text/javascript", "svg" to "image/svg+xml",
            "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "gif" to "image/gif",
            "webp" to "image/webp", "mp3" to "audio/mpeg", "m4a" to "audio/mp4", "mp4" to "video/mp4",
            "smil" to "application/smil+xml", "ttf" to "font/ttf", "otf" to "font/otf", "woff" to "font/woff",
            "woff2" to "font/woff2", "txt" to "text/plain")
    }
}
