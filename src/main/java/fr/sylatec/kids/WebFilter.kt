/*
 * Decides from the active profile and parent mode whether the filtering tunnel should run. It
 * starts or stops FilterVpnService to match, and supplies the hostname test the tunnel uses to
 * refuse lookups. sync drives the service, and the other functions are checks over Store state or
 * their arguments.
 */
package fr.sylatec.kids

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService

/** Web filter: a local VPN that fakes DNS and refuses lookups of DNS-over-HTTPS
 *  resolvers, per profile. */
object WebFilter {
    /** Fake DNS address handed out inside the tunnel. */
    const val FAKE_DNS = "10.77.0.2"
    /** Where legitimate queries are forwarded. */
    const val UPSTREAM = "185.228.168.168"
    const val BROWSER = "kids:browser"

    /** DNS-over-HTTPS resolvers: a browser can't bypass the filter through a name it can't resolve. */
    private val DOH = listOf(
        "dns.google", "cloudflare-dns.com", "dns.quad9.net", "doh.opendns.com",
        "dns.nextdns.io", "doh.cleanbrowsing.org", "dns.adguard.com",
    )

    // A negative setting means "by age": filter up to 12, otherwise only when explicitly on.
    fun wants(p: Profile?) = p != null &&
        (if (p.webFilter < 0) p.age <= 12 else p.webFilter == 1)

    /** Start/stop the tunnel to match what should be filtering right now. */
    fun sync(c: Context) {
        // Parent mode always turns filtering off, whatever the profile says.
        val want = !Store.parentMode && wants(Store.active)
        // A null from prepare means VPN consent is already granted. Without consent nothing
        // starts, and needsConsent reports the gap.
        if (want && VpnService.prepare(c) == null)
            c.startForegroundService(Intent(c, FilterVpnService::class.java))
        else if (!want && FilterVpnService.running)
            // Stopping sends a "stop" action, and only when the service reports it is running.
            c.startService(Intent(c, FilterVpnService::class.java).setAction("stop"))
    }

    /** The tunnel still needs its one-time VPN consent. */
    fun needsConsent(c: Context) = wants(Store.active) && !Store.parentMode &&
        VpnService.prepare(c) != null

    /** Installed browsers = packages able to open an http link; ours excluded. */
    fun browsers(c: Context): Set<String> {
        val q = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        return c.packageManager.queryIntentActivities(q, PackageManager.MATCH_ALL)
            .map { it.activityInfo.packageName }
            .filter { it != c.packageName }
            .toSet()
    }

    /** The words of an asset list, one a line; blank lines and lines starting with # are dropped. */
    fun assetWords(c: Context, file: String): List<String> =
        c.assets.open(file).bufferedReader().readLines()
            .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }

    /** Is this hostname the tunnel should refuse? Block DoH resolvers + always-blocked keywords. */
    fun blocked(host: String, extra: List<String>): Boolean {
        val h = host.lowercase().trimEnd('.')
        // Matches a resolver or any subdomain of it, so "a.dns.google" is refused but
        // "notdns.google" is not, because the suffix needs the dot.
        if (DOH.any { h == it || h.endsWith(".$it") }) return true
        return extra.any { h.contains(it) }
    }
}
