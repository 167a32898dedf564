// Replacement for the app's chat backend (https://chat.example), used by the tests and the start
// command: this file starts it. Jetty on 127.0.0.1:443 with TLS through Conscrypt; the JVM reaches
// it through the hosts file stubs/hosts and trusts its certificate through the trust store that
// the build makes with keytool (pom.xml, stubs-tls-* executions).
package com.norneren.chat.stubs

import jakarta.servlet.MultipartConfigElement
import java.io.FileInputStream
import java.net.BindException
import java.security.KeyStore
import java.security.Security
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.conscrypt.Conscrypt
import org.eclipse.jetty.ee10.servlet.ServletContextHandler
import org.eclipse.jetty.ee10.servlet.ServletHolder
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.util.ssl.SslContextFactory
import org.eclipse.jetty.util.thread.QueuedThreadPool

object ChatServer {
    const val HOST = "127.0.0.1"
    const val PORT = 443

    private var server: Server? = null

    /** False while the server can't be reached, as when the network is gone: every REST request answers 503. JVM-wide, like Realtime.reachable. */
    var reachable: Boolean
        get() = System.getProperty("stubs.server.unreachable") == null
        set(v) { if (v) System.clearProperty("stubs.server.unreachable") else System.setProperty("stubs.server.unreachable", "true") }

    /** True while a block page stands in front of the server, as a CDN's geo-block: every REST request gets an HTML 403 page. */
    var blocked: Boolean
        get() = System.getProperty("stubs.server.blocked") != null
        set(v) { if (v) System.setProperty("stubs.server.blocked", "true") else System.clearProperty("stubs.server.blocked") }
    /** True once this copy found the port taken: another copy (or class loader) already serves. */
    private var servedElsewhere = false

    /**
     * Starts the server once per JVM. Robolectric loads this class again in each sandbox class
     * loader; the second copy's bind fails, and the first copy keeps answering.
     */
    @JvmStatic
    @Synchronized
    fun ensureStarted() {
        if (server != null || servedElsewhere) return
        // The JDK's TLS tables load once per JVM; loading them now, before Robolectric puts Conscrypt
        // first, keeps the clients that use the JDK's TLS working.
        SSLContext.getDefault().createSSLEngine()
        val s = Server(QueuedThreadPool().apply { isDaemon = true; name = "chat-stub" })
        val tls = SslContextFactory.Server().apply { sslContext = tlsContext() }
        s.addConnector(ServerConnector(s, tls).apply { host = HOST; port = PORT })
        val holder = ServletHolder(ChatServlet())
        holder.registration.setMultipartConfig(MultipartConfigElement(System.getProperty("java.io.tmpdir")))
        val hub = ServletHolder(SocketIoServlet()).apply { isAsyncSupported = true }
        s.handler = ServletContextHandler().apply { addServlet(holder, "/*"); addServlet(hub, "/socket.io/*") }
        try {
            s.start()
            server = s
        } catch (e: Exception) {
            runCatching { s.stop() }
            if (generateSequence<Throwable>(e) { it.cause }.none { it is BindException }) throw e
            servedElsewhere = true
        }
    }

    /**
     * The JDK's own TLS fails once Robolectric has put Conscrypt first among the providers, so the
     * server's TLS goes through Conscrypt too.
     */
    private fun tlsContext(): SSLContext {
        val path = System.getProperty("stubs.keystore", "target/stubs-server.p12")
        val password = System.getProperty("stubs.keystore.password", "stubs-tls").toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(path).use { ks.load(it, password) }
        val kmf = KeyManagerFactory.getInstance("SunX509").apply { init(ks, password) }
        val provider = Security.getProvider("Conscrypt") ?: Conscrypt.newProvider()
        return SSLContext.getInstance("TLS", provider).apply { init(kmf.keyManagers, null, null) }
    }

    /** Start command: serves until the process is stopped. */
    @JvmStatic
    fun main(args: Array<String>) {
        ensureStarted()
        server?.join()
    }
}
