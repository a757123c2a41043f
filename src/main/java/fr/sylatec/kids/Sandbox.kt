/*
 * Gives each profile its own isolated BlackBox app space by mapping the profile to a stored
 * numeric user id, which every list, icon, install, uninstall and launch call then passes to
 * BlackBoxCore. Errors are turned into an empty list, null, a failed Result or false instead of
 * being thrown.
 */
package fr.sylatec.kids

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import java.io.File
import top.niunaijun.blackbox.BlackBoxCore

object Sandbox {
    const val PREFIX = "sb:"

    @Volatile
    var current: String? = null // paquet sandbox au premier plan

    private fun prefs(c: Context) = c.getSharedPreferences("sandbox", Context.MODE_PRIVATE)

    // BlackBox isole par userId : un espace par profil
    fun userId(c: Context, profileId: String): Int {
        // Ids are handed out in order from the "next" counter: the first new profile gets 0 and
        // the next gets 1. A profile that is already known returns its stored id and leaves the
        // counter alone.
        val p = prefs(c); val k = "u_" + profileId
        if (p.contains(k)) return p.getInt(k, 0)
        val n = p.getInt("next", 0)
        p.edit().putInt(k, n).putInt("next", n + 1).apply()
        return n
    }

    // Paquets installes dans BlackBox pour ce profil - liste vide en cas d'erreur
    fun apps(c: Context, profileId: String): List<App> =
        runCatching {
            BlackBoxCore.get().getInstalledApplications(0, userId(c, profileId))
                .map { info ->
                    val pi = c.packageManager.getPackageArchiveInfo(info.sourceDir, 0)
                    val name = if (pi != null) {
                        pi.applicationInfo?.apply {
                            sourceDir = info.sourceDir
                            publicSourceDir = info.sourceDir
                        }
                        pi.applicationInfo?.loadLabel(c.packageManager)?.toString()
                            ?: info.packageName
                    } else info.packageName
                    App(info.packageName, name)
                }
        }.getOrDefault(emptyList())

    fun icon(c: Context, pkg: String, profileId: String): Drawable? =
        runCatching {
            // A missing package or an unreadable archive throws, so the result is null.
            val info = BlackBoxCore.get().getInstalledApplications(0, userId(c, profileId))
                .first { it.packageName == pkg }
            c.packageManager.getPackageArchiveInfo(info.sourceDir, 0)!!
                .applicationInfo!!.apply {
                    sourceDir = info.sourceDir
                    publicSourceDir = info.sourceDir
                }
                .loadIcon(c.packageManager)
        }.getOrNull()

    // Installe un APK dans le conteneur du profil
    fun install(c: Context, uri: Uri, profileId: String): Result<String> = runCatching {
        // The fixed cache file name means every install reuses the same temp file.
        val tmp = File(c.cacheDir, "inst.apk")
        c.contentResolver.openInputStream(uri)!!.use { inp ->
            tmp.outputStream().use { out -> inp.copyTo(out) }
        }
        val r = BlackBoxCore.get().installPackageAsUser(tmp, userId(c, profileId))
        tmp.delete()
        // An engine refusal becomes a failed Result that carries the engine's message.
        if (!r.success) throw IllegalStateException(r.msg ?: "échec d'installation")
        r.packageName
    }

    fun uninstall(c: Context, pkg: String, profileId: String): Result<Unit> =
        runCatching { BlackBoxCore.get().uninstallPackageAsUser(pkg, userId(c, profileId)) }

    fun wipe(c: Context, profileId: String) {
        // The result of each uninstall is ignored, so one failure doesn't stop the rest.
        for (a in apps(c, profileId)) uninstall(c, a.pkg, profileId)
    }

    fun launch(c: Context, pkg: String, profileId: String): Boolean {
        // current is set before the launch result is known.
        current = pkg
        return BlackBoxCore.get().launchApk(pkg, userId(c, profileId))
    }

    class App(val pkg: String, val label: String)
}
