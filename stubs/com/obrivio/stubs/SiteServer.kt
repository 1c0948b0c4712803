// Stand-in for the vendor's manifest servers (manifest-proxy.example, media-proxy.example): files under
// <data>/sites/<host name>/ served by their path.
package com.obrivio.stubs

import java.io.File

/** `GET|HEAD /<path>` answers with `<data>/sites/<Host>/<path>` (ranges too), or 404 when there is no such file. */
class SiteServer(host: String, port: Int, dataDir: File) : StubServer(host, port) {

    private val root = File(dataDir, "sites").absoluteFile.toPath().normalize()

    override fun serve(session: IHTTPSession): Response {
        body(session)
        val name = session.headers["host"].orEmpty().substringBefore(':').lowercase()
        val path = root.resolve(name).resolve(session.uri.trimStart('/')).normalize()
        if (session.method !in setOf(Method.GET, Method.HEAD) || !path.startsWith(root.resolve(name)) || !path.toFile().isFile) {
            return text(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")
        }
        return serveFile(session, path.toFile())
    }
}
