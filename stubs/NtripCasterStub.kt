// Stand-in for the NTRIP caster (the NGII RTS hosts, the MYGPS host or a Manual host), a server
// that can't be had here: a small NTRIP 1.0 server on loopback, built from what the app sends and
// reads (FetchMountPoints.kt and RtkService). Not part of the app.
package com.example.easy_rtk_connect.stubs

import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * `GET /` (or an unknown mount) answers the source table of [mountPoints]; `GET /NAME` with the
 * right Basic authorization answers `ICY 200 OK`, then streams [rtcm] again and again, one copy a
 * [periodMillis], and prints and keeps each GGA line the client sends; a wrong one gets 401.
 */
class NtripCasterStub(
    port: Int,
    private val mountPoints: List<String>,
    private val user: String,
    private val password: String,
    private val rtcm: ByteArray,
    private val periodMillis: Long = 1000
) : Closeable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort
    val ggaLines = CopyOnWriteArrayList<String>()
    /** How many clients the RTCM stream goes to now. */
    val openStreams = AtomicInteger()

    fun start(): NtripCasterStub {
        thread(isDaemon = true, name = "ntrip-caster-stub") {
            while (!server.isClosed) {
                val client = try { server.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { client.use { serve(it) } }
            }
        }
        return this
    }

    private fun serve(client: Socket) {
        val input = BufferedReader(InputStreamReader(client.getInputStream(), Charsets.US_ASCII))
        val request = input.readLine() ?: return
        val headers = generateSequence { input.readLine()?.takeIf { it.isNotEmpty() } }.toList()
        val out = client.getOutputStream()
        val mount = request.split(" ").getOrElse(1) { "/" }.removePrefix("/")
        if (mount !in mountPoints) {
            out.write(sourceTable().toByteArray(Charsets.US_ASCII))
            return
        }
        val expected = "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray())
        val given = headers.firstOrNull { it.startsWith("Authorization:", ignoreCase = true) }
            ?.substringAfter(':')?.trim()
        if (given != expected) {
            out.write("HTTP/1.0 401 Unauthorized\r\n\r\n".toByteArray(Charsets.US_ASCII))
            return
        }
        out.write("ICY 200 OK\r\n".toByteArray(Charsets.US_ASCII))
        thread(isDaemon = true) {
            try {
                while (true) {
                    val line = input.readLine() ?: break
                    if (line.contains("GGA")) {
                        println("caster got GGA: $line")
                        ggaLines += line
                    }
                }
            } catch (e: IOException) {
                // The client went away.
            }
        }
        openStreams.incrementAndGet()
        try {
            while (true) {
                out.write(rtcm)
                out.flush()
                Thread.sleep(periodMillis)
            }
        } catch (e: IOException) {
            // The client went away.
        } finally {
            openStreams.decrementAndGet()
        }
    }

    private fun sourceTable(): String {
        val body = mountPoints.joinToString("") {
            "STR;$it;$it;RTCM 3.2;1005(10),1074(1);2;GPS;STUB;KOR;37.55;126.98;1;0;stub;none;B;N;9600;\r\n"
        } + "ENDSOURCETABLE\r\n"
        return "SOURCETABLE 200 OK\r\nServer: NTRIP caster stand-in\r\nContent-Type: text/plain\r\n" +
            "Content-Length: ${body.length}\r\n\r\n$body"
    }

    override fun close() = server.close()
}

/** Runs the caster on its own: PORT USER PASSWORD RTCM_FILE MOUNT... (see README). */
fun main(args: Array<String>) {
    if (args.size < 5) {
        println("usage: PORT USER PASSWORD RTCM_FILE MOUNT...")
        return
    }
    val caster = NtripCasterStub(args[0].toInt(), args.drop(4), args[1], args[2], File(args[3]).readBytes()).start()
    println("NTRIP caster stand-in on 127.0.0.1:${caster.port}, mount points ${args.drop(4)}")
    Thread.currentThread().join()
}
