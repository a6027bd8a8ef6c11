package com.altalin.app

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** A loopback server giving every request one answer, for replies the stand-in never sends; counts and records requests. */
class FixedServer(code: Int, body: String) : AutoCloseable {
    var hits = 0
    val paths = mutableListOf<String>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            hits++
            paths += ex.requestURI.toString()
            val b = body.toByteArray()
            ex.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        start()
    }
    val url: String get() = "http://127.0.0.1:${http.address.port}"
    override fun close() = http.stop(0)
}
