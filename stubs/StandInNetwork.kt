// Network of the stand-in teacher API and release server, used when running the app under Robolectric here: one
// HTTPS MockWebServer whose certificate names the app's hosts, reached through a hand-written loopback CONNECT
// tunnel that the JVM proxy properties point at, and a PKCS12 trust store holding its root CA.
package com.selvero.manfen.stubs

import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import kotlin.concurrent.thread
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

internal class StandInNetwork(private val hosts: List<String>, private val answer: (RecordedRequest) -> MockResponse) {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val server = MockWebServer()
    private val tunnel = ServerSocket(0, 50, loopback)

    /** Starts server and tunnel, writes the trust store into [dir] and sets the JVM properties that lead HTTPS here. */
    fun start(dir: File) {
        val root = HeldCertificate.Builder().certificateAuthority(0).commonName("Stand-in Root CA").build()
        val leaf = HeldCertificate.Builder().signedBy(root).commonName(hosts[0]).apply { hosts.forEach(::addSubjectAlternativeName) }.build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(leaf, root.certificate).build().sslSocketFactory(), false)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(loopback, 0)
        thread(isDaemon = true, name = "stand-in-tunnel") { while (true) tunnel.accept().let { thread(isDaemon = true) { connect(it) } } }
        val store = File(dir, "stand-in-trust.p12").absoluteFile.also { it.parentFile.mkdirs() }
        val keys = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stand-in-root", root.certificate) }
        store.outputStream().use { keys.store(it, "stand-in".toCharArray()) }
        mapOf("javax.net.ssl.trustStore" to store.path, "javax.net.ssl.trustStorePassword" to "stand-in", "javax.net.ssl.trustStoreType" to "PKCS12",
            "https.proxyHost" to "127.0.0.1", "https.proxyPort" to "${tunnel.localPort}").forEach(System::setProperty)
    }

    /** Reads "CONNECT host:443 ...", answers 200 for the stand-in's hosts and pipes both ways to the HTTPS server. */
    private fun connect(client: Socket) {
        try {
            val head = StringBuilder()
            while (!head.endsWith("\r\n\r\n")) head.append(client.getInputStream().read().also { if (it < 0) throw IOException("closed") }.toChar())
            val line = head.lineSequence().first().split(' ')
            if (line[0] != "CONNECT" || line.getOrNull(1)?.substringBefore(':') !in hosts) {
                client.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                client.close()
            } else {
                val upstream = Socket(loopback, server.port)
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                pipe(upstream, client)
                pipe(client, upstream)
            }
        } catch (_: IOException) {
            client.close()
        }
    }

    /** Copies until either side ends, then closes both so the other side sees the end too. */
    private fun pipe(from: Socket, to: Socket) = thread(isDaemon = true) {
        try {
            from.getInputStream().copyTo(to.getOutputStream())
        } catch (_: IOException) {
        } finally {
            from.close()
            to.close()
        }
    }
}
