// STAND-IN: not the vendor's licence server. A local server that answers the licence API of
// `LicenseKeyClient` and ALWAYS REFUSES: every activation and check gets a non-valid state; a
// deactivation is accepted. It licenses nothing.
package stubs.servers

import dk.ixmerex.kotlin.util.logging.AppLogger
import org.eclipse.jetty.server.ServerConnector
import org.http4k.core.Method
import org.http4k.core.Request
import org.http4k.core.Response
import org.http4k.core.Status
import org.http4k.routing.bind
import org.http4k.routing.routes
import org.http4k.server.Http4kServer
import org.http4k.server.Jetty
import org.http4k.server.asServer

private const val TAG = "LicenceStandIn"

/** Starts the refusing licence server on 127.0.0.1:[port] (0 = any free port; see [Http4kServer.port]). */
fun startLicenceStandIn(port: Int): Http4kServer {
    fun refuse(request: Request): Response {
        AppLogger.i(TAG, "${request.uri.path} ${request.query("productId")} ${request.query("productVersion")}: refused")
        return Response(Status.OK).header("Content-Type", "application/json").body("""{"state":"INVALID"}""")
    }
    return routes(
        "/api/v1/licenses/activate" bind Method.POST to ::refuse,
        "/api/v1/licenses/check" bind Method.POST to ::refuse,
        "/api/v1/licenses/deactivate" bind Method.POST to { _: Request ->
            AppLogger.i(TAG, "deactivate: ok")
            Response(Status.OK)
        },
    ).asServer(Jetty(port, { server -> ServerConnector(server).apply { host = "127.0.0.1"; this.port = port } })).start()
}
