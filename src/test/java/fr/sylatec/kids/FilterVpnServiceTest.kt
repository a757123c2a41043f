package fr.sylatec.kids

import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.nio.ByteBuffer
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowVpnService

/** protect(DatagramSocket) is missing from Robolectric's VpnService; a device lets the socket bypass the tunnel. */
@Implements(VpnService::class)
class ProtectingVpnShadow : ShadowVpnService() {
    @Implementation fun protect(s: DatagramSocket): Boolean = true
}

/** The tunnel is a file here: the service reads the packet written in it and appends its answer. */
@Implements(VpnService.Builder::class)
class FileTunnelShadow {
    @Implementation fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(tunnel, ParcelFileDescriptor.MODE_READ_WRITE)
    companion object { lateinit var tunnel: File }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ProtectingVpnShadow::class, FileTunnelShadow::class])
class FilterVpnServiceTest {
    @After fun reset() { FilterVpnService.running = false; ShadowVpnService.reset() }

    private fun query(name: String) = ByteArrayOutputStream().apply {
        write(byteArrayOf(0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0))
        name.split('.').forEach { write(it.length); write(it.toByteArray()) }
        write(byteArrayOf(0, 0, 1, 0, 1))
    }.toByteArray()

    private fun answer(name: String): ByteArray {
        Kit.init()
        return Robolectric.buildService(FilterVpnService::class.java).create().get().answer(query(name))
    }

    @Test fun queryReadFromTunnelIsAnsweredInTunnel() {
        Kit.init()
        val q = query("www.casino-en-ligne.fr")
        val packet = ByteBuffer.allocate(28 + q.size).put(byteArrayOf(0x45, 0, 0, (28 + q.size).toByte(), 0, 0, 0, 0, 64, 17, 0, 0))
            .put(byteArrayOf(10, 77, 0, 1, 10, 77, 0, 2)).putShort(40000.toShort()).putShort(53).putShort((8 + q.size).toShort())
            .putShort(0).put(q).array()
        FileTunnelShadow.tunnel = File(Kit.ctx.cacheDir, "tun").apply { writeBytes(packet) }
        Robolectric.buildService(FilterVpnService::class.java).create().startCommand(0, 1)
        assertTrue(FilterVpnService.running)
        val deadline = System.currentTimeMillis() + 5_000
        while (FileTunnelShadow.tunnel.length() == packet.size.toLong() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val r = ByteBuffer.wrap(FileTunnelShadow.tunnel.readBytes().copyOfRange(packet.size, packet.size + packet.size))
        assertEquals(listOf(10, 77, 0, 2, 10, 77, 0, 1), (12 until 20).map { r.get(it).toInt() })
        assertEquals(listOf(53, 40000, 8 + q.size), listOf(r.getShort(20), r.getShort(22), r.getShort(24)).map { it.toInt() and 0xFFFF })
        assertEquals(0xFFFF, (0 until 20 step 2).sumOf { r.getShort(it).toInt() and 0xFFFF }.let { (it and 0xFFFF) + (it shr 16) })
        assertEquals(0x83, r.get(28 + 3).toInt() and 0xFF)
    }

    @Test fun dohResolverGetsNxdomain() {
        val r = answer("dns.google")
        assertEquals(listOf(0x12, 0x34, 0x81, 0x83, 0, 1, 0, 0), r.take(8).map { it.toInt() and 0xFF })
        assertEquals(query("dns.google").size, r.size)
    }

    @Test fun otherNamesAreAnsweredByUpstream() {
        val resolver = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
        thread {
            val p = DatagramPacket(ByteArray(512), 512); resolver.receive(p)
            val reply = p.data.copyOf(p.length).also { it[2] = 0x81.toByte(); it[3] = 0x80.toByte(); it[7] = 1 } +
                byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 1, 2, 3, 4)
            resolver.send(DatagramPacket(reply, reply.size, p.socketAddress))
        }
        Kit.ctx.getSharedPreferences("filter", 0).edit()
            .putString("upstream", "127.0.0.1").putInt("upstreamPort", resolver.localPort).commit()
        val r = answer("ecole.example.fr")
        resolver.close()
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), r.copyOfRange(r.size - 4, r.size))
        assertEquals(0x1234, (r[0].toInt() and 0xFF shl 8) or (r[1].toInt() and 0xFF))
    }

    @Test fun syncStartsForFilteredChildAndStopsInParentMode() {
        ShadowVpnService.setPrepareResult(null)
        val kid = Kit.kid().copy(webFilter = 1)
        Kit.ready(kid, active = kid)
        val app = shadowOf(Kit.ctx as Application)
        WebFilter.sync(Kit.ctx)
        assertEquals(FilterVpnService::class.java.name, app.nextStartedService.component?.className)
        FilterVpnService.running = true
        Store.parentUntil = System.currentTimeMillis() + 60_000
        WebFilter.sync(Kit.ctx)
        val stop = app.nextStartedService
        assertEquals("stop", stop.action)
        Robolectric.buildService(FilterVpnService::class.java, stop).create().startCommand(0, 1)
        assertFalse(FilterVpnService.running)
    }

    @Test fun mainActivityExplainsBeforeSystemConsentThenFilters() {
        val kid = Kit.kid().copy(webFilter = 1)
        Kit.ready(kid, active = kid)
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Kit.ctx, MainActivity::class.java)).setup()
        val activity = controller.get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Filtre web : VPN local", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val requests = generateSequence { shadowOf(activity).nextStartedActivityForResult }.map { it.requestCode }.toList()
        assertEquals(setOf(1, 77), requests.toSet()) // the notification permission and the VPN consent
        ShadowVpnService.setPrepareResult(null) // the parent accepts; the app is in front again
        controller.pause().resume()
        val services = generateSequence { shadowOf(Kit.ctx as Application).nextStartedService }.toList()
        assertTrue(services.any { it.component?.className == FilterVpnService::class.java.name })
    }
}
