// Stand-in for the app's RPC server, which is outside this project: a small local HTTP server
// with the one procedure DeclineReceiver calls, POST /rest/v1/rpc/update_call. It checks the
// apikey header and the Bearer token it was started with, and records each call's new state.
package stubs.rpc

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class UpdateCallServer(port: Int, private val apiKey: String, private val token: String) {
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)

    /** The state each call was last set to, by call id. */
    val states = ConcurrentHashMap<String, String>()

    /** What JS passes as `url` to reach this server. */
    val url get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/rest/v1/rpc/update_call") { exchange -> exchange.use { handle(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val headers = exchange.requestHeaders
        val status = when {
            exchange.requestMethod != "POST" -> 405
            headers.getFirst("apikey") != apiKey || headers.getFirst("Authorization") != "Bearer $token" -> 401
            else -> update(exchange.requestBody.readBytes().decodeToString())
        }
        exchange.sendResponseHeaders(status, -1)
    }

    private fun update(body: String): Int {
        val request = try { JSONObject(body) } catch (_: Exception) { return 400 }
        val id = request.optString("p_id").ifEmpty { return 400 }
        val state = when (request.optString("p_action")) {
            "decline" -> "declined"
            else -> return 400
        }
        states[id] = state
        println("update_call: call $id $state")
        return 204
    }
}

/** Starts the server on this machine: `port apiKey token`. */
fun main(args: Array<String>) {
    val server = UpdateCallServer(args[0].toInt(), args[1], args[2]).start()
    println("update_call server at ${server.url}")
}
