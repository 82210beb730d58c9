// STAND-IN: not the analytics or error-reporting services. A local receiver that logs the
// analytics events (POST /api/v0/events, a JSON array of events) and the error reports (Sentry
// envelopes, POST /api/<project>/envelope/) it gets, and keeps nothing.
package stubs.servers

import dk.ixmerex.kotlin.util.logging.AppLogger
import org.eclipse.jetty.server.ServerConnector
import org.http4k.core.Method
import org.http4k.core.Request
import org.http4k.core.Response
import org.http4k.core.Status
import org.http4k.routing.bind
import org.http4k.routing.path
import org.http4k.routing.routes
import org.http4k.server.Http4kServer
import org.http4k.server.Jetty
import org.http4k.server.asServer
import java.util.zip.GZIPInputStream

private const val TAG = "ReportReceiver"

/** Starts the receiver on 127.0.0.1:[port] (0 = any free port; see [Http4kServer.port]). */
fun startReportReceiver(port: Int): Http4kServer = routes(
    "/api/v0/events" bind Method.POST to { request: Request ->
        AppLogger.i(TAG, "Analytics events (app key ${request.header("App-Key")}): ${request.text()}")
        Response(Status.OK)
    },
    "/api/{project}/envelope/" bind Method.POST to { request: Request ->
        AppLogger.i(TAG, "Error report for project ${request.path("project")}:\n${request.text()}")
        Response(Status.OK).header("Content-Type", "application/json").body("{}")
    },
).asServer(Jetty(port, { server -> ServerConnector(server).apply { host = "127.0.0.1"; this.port = port } })).start()

/** The body as text; Sentry sends its envelopes gzipped. */
private fun Request.text(): String =
    if (header("Content-Encoding") == "gzip") GZIPInputStream(body.stream).reader().readText() else bodyString()
