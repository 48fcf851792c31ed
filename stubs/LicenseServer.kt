// Stand-in for the licence server, which can't be had here: on 127.0.0.1:5003 it takes
// POST /lic/org and always refuses (403), as the server does for a key that is not active.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

fun main() {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 5003), 0)
    server.createContext("/lic/org") { exchange ->
        exchange.requestBody.readBytes()
        exchange.sendResponseHeaders(if (exchange.requestMethod == "POST") 403 else 405, -1)
        exchange.close()
    }
    server.start()
    println("Licence server stand-in on http://127.0.0.1:5003, refusing every key")
}
