// Stand-in for the resource server (https://resources.example/res/<name>) that
// ResourceDownloadService fetches the emoji font, the animated emojis, the stickers and the avatars
// from: a small HTTP server on 127.0.0.1 that serves the files of one folder (here files/, made by
// make-files.py) with an ETag each, answering 304 to a matching If-None-Match. Not the real server.
package resources

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest

/**
 * Start it and point the app at it through the system property ResourceDownloadService reads
 * (tests and the run driver):
 * ```
 * val server = ResourceServer(File("stubs/resources/files"))
 * System.setProperty("resources.baseUrl", server.baseUrl)
 * ```
 */
class ResourceServer(dir: File, port: Int = 0) : Closeable {
    private val folder = dir.canonicalFile
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}/res"

    init {
        server.createContext("/res/") { exchange ->
            exchange.use {
                val file = File(folder, exchange.requestURI.path.removePrefix("/res/")).canonicalFile
                if (exchange.requestMethod != "GET" || !file.isFile || file.parentFile != folder) {
                    exchange.sendResponseHeaders(404, -1)
                    return@use
                }
                val bytes = file.readBytes()
                val etag = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("", "\"", "\"") { "%02x".format(it) }
                exchange.responseHeaders.set("ETag", etag)
                if (exchange.requestHeaders.getFirst("If-None-Match") == etag) {
                    exchange.sendResponseHeaders(304, -1)
                } else {
                    exchange.sendResponseHeaders(200, bytes.size.toLong())
                    exchange.responseBody.write(bytes)
                }
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
