package com.obrivio.tv.network

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import okhttp3.Dns

/**
 * Dns that falls back to DNS-over-HTTPS and then raw DNS over UDP when the system resolver fails.
 * Fallback chain: System DNS → DoH race (Cloudflare, Google) → DNS-over-UDP race (1.1.1.1, 8.8.8.8).
 * Some known hosts are answered from hardcoded addresses without any lookup.
 */
object BootstrapDns : Dns {

    private const val TAG = "BootstrapDns"

    /** Total time allowed for each race, in seconds. */
    private const val DOH_RACE_BUDGET_S = 6L
    private const val UDP_RACE_BUDGET_S = 3L

    /** Daemon threads on which the resolvers of a race run in parallel. */
    private val resolverPool: ExecutorService =
        Executors.newCachedThreadPool { r -> Thread(r, "BootstrapDns-resolve").apply { isDaemon = true } }

    /** Source of the transaction IDs of raw DNS queries. */
    private val queryIdRandom = SecureRandom()

    // Hardcoded addresses returned for matching hosts instead of resolving them.
    // An entry whose address is blank is left empty (getByAddress throws on it) and never answers.
    private val CLOUD_8K_IPS = pinned { listOf(InetAddress.getByAddress("pro.business-cloud-8k.ru", byteArrayOf())) }
    private val IP2_ST26_IPS = pinned { listOf(InetAddress.getByAddress("", byteArrayOf()), InetAddress.getByAddress("", byteArrayOf())) }
    private val WDCDN8_IPS = pinned { listOf(InetAddress.getByAddress("", byteArrayOf())) }

    private fun pinned(addresses: () -> List<InetAddress>): List<InetAddress> =
        runCatching(addresses).getOrDefault(emptyList())

    // DoH endpoints are contacted by IP; the certificate is checked against the
    // resolver's known names by the hostname verifier in lookupViaDoH.
    // The resolver addresses are settings (system properties hudson.dns.resolver1/2), so a run
    // points them at this machine.
    private val DOH_HOST_1111 = System.getProperty("hudson.dns.resolver1", "1.1.1.1")
    private val DOH_URL_1111 = "https://$DOH_HOST_1111/dns-query"
    private val CF_DOH_SANS: Set<String> = setOf("cloudflare-dns.com", "one.one.one.one")

    private val DOH_HOST_8888 = System.getProperty("hudson.dns.resolver2", "8.8.8.8")
    private val DOH_URL_8888 = "https://$DOH_HOST_8888/resolve"
    private val GOOGLE_DOH_SANS: Set<String> = setOf("dns.google", "dns.google.com")

    override fun lookup(hostname: String): List<InetAddress> {
        if ((hostname.endsWith("business-cloud-8k.ru", ignoreCase = true)
            || hostname.endsWith("", ignoreCase = true)) && CLOUD_8K_IPS.isNotEmpty()
        ) {
            return CLOUD_8K_IPS
        }
        if (hostname.endsWith("", ignoreCase = true) && WDCDN8_IPS.isNotEmpty()) {
            return WDCDN8_IPS
        }
        if (hostname.endsWith("", ignoreCase = true) && IP2_ST26_IPS.isNotEmpty()) {
            return IP2_ST26_IPS
        }

        // Normal path: system DNS → DoH race → UDP race.
        return try {
            val result = Dns.SYSTEM.lookup(hostname)
            if (result.isNotEmpty()) result else lookupViaDoHChain(hostname)
        } catch (e: Exception) {
            Log.w(TAG, "System DNS failed for $hostname, trying DoH chain: ${e.message}")
            try {
                lookupViaDoHChain(hostname)
            } catch (e2: Exception) {
                Log.w(TAG, "DoH chain failed for $hostname, trying UDP chain: ${e2.message}")
                lookupViaUdpChain(hostname)
            }
        }
    }

    private fun lookupViaDoHChain(hostname: String): List<InetAddress> {
        // Race Cloudflare and Google within a fixed budget: the first success wins.
        return raceResolvers(
            hostname,
            "",
            DOH_RACE_BUDGET_S,
            Callable { lookupViaDoH(hostname, DOH_HOST_1111, DOH_URL_1111, CF_DOH_SANS) },
            Callable { lookupViaDoH(hostname, DOH_HOST_8888, DOH_URL_8888, GOOGLE_DOH_SANS) },
        )
    }

    /**
     * Last resort — raw DNS over UDP to 1.1.1.1 and 8.8.8.8, raced the same way as the DoH chain.
     */
    private fun lookupViaUdpChain(hostname: String): List<InetAddress> =
        raceResolvers(
            hostname,
            "UDP",
            UDP_RACE_BUDGET_S,
            Callable { lookupViaUdp(hostname, DOH_HOST_1111) },
            Callable { lookupViaUdp(hostname, DOH_HOST_8888) },
        )

    /**
     * Runs [tasks] on [resolverPool] and returns the first successful result; the others are cancelled.
     * [budgetSeconds] limits the whole race. [hostname] and [label] are used in the log and the error.
     */
    private fun raceResolvers(
        hostname: String,
        label: String,
        budgetSeconds: Long,
        vararg tasks: Callable<List<InetAddress>>,
    ): List<InetAddress> {
        try {
            return resolverPool.invokeAny(tasks.toList(), budgetSeconds, TimeUnit.SECONDS)
        } catch (e: Exception) {
            Log.w(TAG, "$label race failed for $hostname: ${e.message}")
            throw UnknownHostException("$hostname: $label race failed").also { it.initCause(e) }
        }
    }

    private fun lookupViaDoH(
        hostname: String,
        ip: String,
        urlBase: String,
        acceptedSans: Set<String>,
    ): List<InetAddress> {
        val encoded = URLEncoder.encode(hostname, "UTF-8")
        val url = URL("$urlBase?name=$encoded&type=A")
        val conn = url.openConnection() as HttpsURLConnection
        conn.setRequestProperty("Accept", "application/dns-json")
        conn.connectTimeout = 2500
        conn.readTimeout = 2500
        conn.instanceFollowRedirects = false

        // The connection goes to a raw IP, so accept the peer only when the requested host
        // is that IP and the leaf certificate names one of the resolver's expected hosts.
        conn.hostnameVerifier = HostnameVerifier { urlHost, session ->
            if (urlHost != ip) {
                false
            } else {
                runCatching {
                    val certs = session.peerCertificates
                    if (certs.isEmpty()) {
                        return@runCatching false
                    }
                    val cert = certs[0] as? X509Certificate ?: return@runCatching false
                    cert.subjectAlternativeNames?.any { san ->
                        // SAN entry is a list with the name value at index 1.
                        val value = san.getOrNull(1) as? String ?: return@any false
                        value in acceptedSans
                    } ?: false
                }.getOrDefault(false)
            }
        }

        return try {
            val code = conn.responseCode
            if (code != 200) {
                throw UnknownHostException(hostname + "" + code)
            }
            val json = conn.inputStream.bufferedReader().use { it.readText() }

            val addrs = mutableListOf<InetAddress>()
            // Answers may list "data" before or after "type"; match both orders.
            val pattern1 = Regex("\"data\"\\s*:\\s*\"([0-9.]+)\".*?\"type\"\\s*:\\s*1")
            val pattern2 = Regex("\"type\"\\s*:\\s*1.*?\"data\"\\s*:\\s*\"([0-9.]+)\"")
            for (re in listOf(pattern1, pattern2)) {
                for (m in re.findAll(json)) {
                    val ipAddr = m.groupValues[1]
                    runCatching {
                        val bytes = ipAddr.split(".").map { it.toInt().toByte() }
                        if (bytes.size == 4) {
                            val addr = InetAddress.getByAddress(hostname, bytes.toByteArray())
                            // Matches of the second pattern skip addresses already collected.
                            if (re === pattern1 || addrs.none { it.hostAddress == addr.hostAddress }) addrs.add(addr)
                        }
                    }
                }
            }
            if (addrs.isEmpty()) {
                throw UnknownHostException("$hostname: no A records from DoH ($ip)")
            }
            Log.i(TAG, "$ip resolved $hostname${addrs.map { it.hostAddress }}")
            addrs
        } finally {
            conn.disconnect()
        }
    }

    private fun lookupViaUdp(hostname: String, resolverIp: String): List<InetAddress> {
        return try {
            val labels = hostname.split(".")
            val query = mutableListOf<Byte>()
            val txId = queryIdRandom.nextInt(0x10000)
            query.addAll(listOf((txId shr 8) and 0xFF, txId and 0xFF, // ID
                0x01, 0x00,                 // QR=0, OPCODE=0, AA=0, TC=0, RD=1
                0x00, 0x01,                 // QDCOUNT=1
                0x00, 0x00,                 // ANCOUNT=0
                0x00, 0x00,                 // NSCOUNT=0
                0x00, 0x00                  // ARCOUNT=0
            ).map { it.toByte() })
            for (label in labels) {
                query.add(label.length.toByte())
                query.addAll(label.toByteArray(Charsets.US_ASCII).toList())
            }
            query.add(0x00) // null root label
            query.addAll(listOf(0x00, 0x01, 0x00, 0x01).map { it.toByte() }) // QTYPE=A, QCLASS=IN
            val queryBytes = query.toByteArray()

            val buf = ByteArray(512)
            val sock = DatagramSocket()
            sock.soTimeout = 3000
            sock.use { s ->
                val resolverAddr = InetAddress.getByName(resolverIp)
                // Only datagrams from the resolver are delivered on a connected socket.
                s.connect(resolverAddr, 53)
                s.send(DatagramPacket(queryBytes, queryBytes.size, resolverAddr, 53))
                val deadline = System.currentTimeMillis() + 3000
                while (true) {
                    val remaining = deadline - System.currentTimeMillis()
                    if (remaining <= 0) throw SocketTimeoutException("$hostname: no matching response from $resolverIp")
                    s.soTimeout = remaining.toInt()
                    val packet = DatagramPacket(buf, buf.size)
                    s.receive(packet)
                    // Accept only a response (QR=1) carrying the ID of this query.
                    if (packet.length >= 12
                        && (buf[0].toInt() and 0x00FF) == ((txId shr 8) and 0xFF)
                        && (buf[1].toInt() and 0x00FF) == (txId and 0xFF)
                        && (buf[2].toInt() and 0x80) != 0
                    ) break
                }
            }

            val results = mutableListOf<InetAddress>()
            var pos = 12 // skip header

            // Skip question section
            while (pos < buf.size) {
                val len = buf[pos].toInt() and 0x00FF
                if (len == 0) break
                if (len and 0xC0 == 0xC0) { pos += 2; break } // compressed pointer
                pos += 1 + len
            }
            pos += 5 // root label + QTYPE + QCLASS

            // Parse answers
            val ancount = (buf[6].toInt() and 0x00FF shl 8) or (buf[7].toInt() and 0x00FF)
            for (i in 0 until ancount) {
                if (pos >= buf.size - 10) break
                if (buf[pos].toInt() and 0xC0 == 0xC0) pos += 2
                else {
                    while (pos < buf.size) {
                        val len = buf[pos].toInt() and 0x00FF
                        if (len == 0) break
                        if (len and 0xC0 == 0xC0) { pos += 2; break }
                        pos += 1 + len
                    }
                    pos++ // skip trailing 0
                }
                val rrType = (buf[pos].toInt() and 0x00FF shl 8) or (buf[pos + 1].toInt() and 0x00FF); pos += 2
                pos += 2 // CLASS
                pos += 4 // TTL
                val rdLen = (buf[pos].toInt() and 0x00FF shl 8) or (buf[pos + 1].toInt() and 0x00FF); pos += 2
                if (rrType == 1 && rdLen == 4 && pos + 4 <= buf.size) {
                    val addr = InetAddress.getByAddress(hostname, buf.copyOfRange(pos, pos + 4))
                    results.add(addr)
                }
                pos += rdLen
            }

            if (results.isEmpty()) throw UnknownHostException("$hostname: no A records from $resolverIp")
            Log.i(TAG, "UDP-$resolverIp resolved $hostname${results.map { it.hostAddress }}")
            results
        } catch (e: Exception) {
            Log.e(TAG, "UDP-$resolverIp failed for $hostname: ${e.message}")
            throw UnknownHostException(hostname).also { it.initCause(e) }
        }
    }

}
