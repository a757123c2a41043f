/*
 * The DNS filter behind WebFilter: a local VPN whose one DNS server and one route is
 * WebFilter.FAKE_DNS, so only DNS queries enter the tunnel. A name that WebFilter.blocked refuses
 * gets an answer with no address (NXDOMAIN); any other query goes to the upstream resolver
 * through a protected socket, and its reply is written back to the tunnel.
 */
package fr.sylatec.kids

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

class FilterVpnService : VpnService() {

    companion object {
        /** True while the tunnel is up. */
        @Volatile var running = false
        const val CHANNEL = "filter"

        /** The upstream resolver: the "upstream" setting (host, port), by default UPSTREAM port 53. */
        fun upstream(c: Context): InetSocketAddress {
            val s = c.getSharedPreferences("filter", Context.MODE_PRIVATE)
            return InetSocketAddress(s.getString("upstream", WebFilter.UPSTREAM), s.getInt("upstreamPort", 53))
        }
    }

    private var tun: ParcelFileDescriptor? = null
    private val words by lazy { WebFilter.assetWords(this, "blocklist.txt") }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "stop") {
            close(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
            return START_NOT_STICKY
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Filtre web", NotificationManager.IMPORTANCE_LOW))
        startForeground(2, Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("Filtre web actif").setOngoing(true).build())
        if (tun == null) {
            val dns = InetAddress.getByName(WebFilter.FAKE_DNS)
            tun = Builder().setSession("Filtre web").addAddress(InetAddress.getByName("10.77.0.1"), 32)
                .addDnsServer(dns).addRoute(dns, 32).establish()
            tun?.let { fd -> running = true; Thread({ pump(fd) }, "dns-filter").start() }
        }
        return START_STICKY
    }

    override fun onDestroy() { close(); super.onDestroy() }

    private fun close() {
        running = false
        runCatching { tun?.close() }; tun = null
    }

    /** Reads IPv4/UDP packets to port 53 from the tunnel and writes each answer back. */
    private fun pump(fd: ParcelFileDescriptor) {
        val input = FileInputStream(fd.fileDescriptor); val output = FileOutputStream(fd.fileDescriptor)
        val buf = ByteArray(32767)
        while (running) {
            val n = runCatching { input.read(buf) }.getOrDefault(-1)
            if (n < 0) break
            val ihl = (buf[0].toInt() and 0x0F) * 4
            if (n < ihl + 8 || buf[0].toInt() shr 4 != 4 || buf[9].toInt() != 17 || port(buf, ihl + 2) != 53) continue
            val reply = runCatching { answer(buf.copyOfRange(ihl + 8, n)) }.getOrNull() ?: continue
            runCatching { output.write(udpReply(buf, ihl, reply)) }
        }
    }

    /** The answer to one DNS query: NXDOMAIN for a refused name, else the upstream's reply. */
    internal fun answer(q: ByteArray): ByteArray {
        if (WebFilter.blocked(qname(q), words)) return nxdomain(q)
        DatagramSocket().use { s ->
            protect(s)
            s.soTimeout = 5_000
            s.send(DatagramPacket(q, q.size, upstream(this)))
            val r = DatagramPacket(ByteArray(4096), 4096)
            s.receive(r)
            return r.data.copyOf(r.length)
        }
    }

    /** The name asked by the first question ("a.b.c"). */
    private fun qname(q: ByteArray): String {
        val parts = mutableListOf<String>()
        var i = 12
        while (q[i].toInt() != 0) {
            val len = q[i].toInt() and 0xFF
            parts += String(q, i + 1, len, Charsets.US_ASCII); i += len + 1
        }
        return parts.joinToString(".")
    }

    /** The query itself turned into an answer: QR and RA set, RCODE 3, no answer records. */
    private fun nxdomain(q: ByteArray): ByteArray {
        var end = 12
        while (q[end].toInt() != 0) end += (q[end].toInt() and 0xFF) + 1
        end += 5 // zero byte, QTYPE, QCLASS
        return q.copyOf(end).also { r ->
            r[2] = (0x80 or (q[2].toInt() and 0x79)).toByte(); r[3] = 0x83.toByte()
            for (k in 6..11) r[k] = 0 // ANCOUNT, NSCOUNT, ARCOUNT
            r[4] = 0; r[5] = 1
        }
    }

    private fun port(b: ByteArray, at: Int) = (b[at].toInt() and 0xFF shl 8) or (b[at + 1].toInt() and 0xFF)

    /** An IPv4/UDP packet from the query's destination back to its source, carrying the payload. */
    private fun udpReply(q: ByteArray, ihl: Int, payload: ByteArray): ByteArray {
        val len = 20 + 8 + payload.size
        val p = ByteArray(len)
        p[0] = 0x45; p[2] = (len shr 8).toByte(); p[3] = len.toByte(); p[8] = 64; p[9] = 17
        System.arraycopy(q, 16, p, 12, 4); System.arraycopy(q, 12, p, 16, 4)
        var sum = 0
        for (k in 0 until 20 step 2) sum += port(p, k)
        while (sum shr 16 != 0) sum = (sum and 0xFFFF) + (sum shr 16)
        sum = sum.inv() and 0xFFFF
        p[10] = (sum shr 8).toByte(); p[11] = sum.toByte()
        System.arraycopy(q, ihl + 2, p, 20, 2); System.arraycopy(q, ihl, p, 22, 2)
        p[24] = ((8 + payload.size) shr 8).toByte(); p[25] = (8 + payload.size).toByte()
        System.arraycopy(payload, 0, p, 28, payload.size)
        return p
    }
}
