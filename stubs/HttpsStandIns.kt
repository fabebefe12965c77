// Serves the node and price stand-ins over HTTPS on this machine, and a CONNECT proxy that tunnels the app's HTTPS there.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

/** One HTTPS server on 127.0.0.1: JSON-RPC on POST to [node], the spot price on its path. */
class StandInServer(val node: NodeStandIn) {
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls)
        createContext("/") { exchange -> try { serve(exchange) } finally { exchange.close() } }
        start()
    }
    val port: Int get() = server.address.port
    val url: String get() = "https://localhost:$port"

    private fun serve(exchange: HttpExchange) {
        val (status, body) = when {
            // Any POST, on any path, goes to the node, and it always gets status 200.
            exchange.requestMethod == "POST" -> 200 to node.answer(exchange.requestBody.bufferedReader().readText())
            exchange.requestMethod == "GET" && exchange.requestURI.path == PriceStandIn.PATH -> PriceStandIn.answer()
            else -> 404 to "{}"
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    fun stop() = server.stop(0)

    companion object {
        private const val PASSWORD = "stand-in"

        /** TLS with the self-signed certificate in stubs/, made with keytool for localhost, 127.0.0.1 and the hosts the app names. */
        val tls: SSLContext by lazy {
            val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/stand-in.p12").inputStream().use { load(it, PASSWORD.toCharArray()) } }
            SSLContext.getInstance("TLS").apply {
                init(
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD.toCharArray()) }.keyManagers,
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
                    null,
                )
            }
        }
    }
}

/** Starts the stand-ins once, and points the JVM's HTTPS at them through the proxy; the app's URLs stay as they are. */
object HttpsStandIns {
    val node = NodeStandIn()
    val server by lazy { StandInServer(node) }

    private val proxy by lazy {
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { listening ->
            thread(isDaemon = true, name = "stand-in proxy") { while (true) listening.accept().let { client -> thread(isDaemon = true) { tunnel(client) } } }
        }
    }

    fun start() {
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", proxy.localPort.toString())
        HttpsURLConnection.setDefaultSSLSocketFactory(StandInServer.tls.socketFactory)
    }

    /** Answers one CONNECT, whatever host it names, by tunnelling it to the stand-in server. */
    private fun tunnel(client: Socket): Unit = client.use {
        val input = client.getInputStream()
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) head.append(input.read().takeIf { it >= 0 }?.toChar() ?: return)
        if (!head.startsWith("CONNECT ")) {
            client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".toByteArray())
            return
        }
        // Whatever host and port the CONNECT names, the tunnel always reaches the local server,
        // where a real proxy would connect to the named host.
        Socket("127.0.0.1", server.port).use { upstream ->
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            val back = thread(isDaemon = true) { runCatching { upstream.getInputStream().copyTo(client.getOutputStream()) }; runCatching { client.shutdownOutput() } }
            runCatching { input.copyTo(upstream.getOutputStream()) }
            runCatching { upstream.shutdownOutput() }
            back.join()
        }
    }
}
