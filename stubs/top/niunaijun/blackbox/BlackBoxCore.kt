/*
 * Stand-in for the BlackBox sandbox engine, which no registry serves and which is not rebuilt
 * here. It only keeps each user id's installs for real: a copy of the APK under the app's files,
 * named by the package that the APK declares. Nothing runs inside a sandbox: launchApk only
 * answers whether the package is installed for that user.
 */
package top.niunaijun.blackbox

import android.content.Context
import android.content.pm.ApplicationInfo
import java.io.File

class BlackBoxCore private constructor(private val ctx: Context) {

    class InstallResult(val success: Boolean, val msg: String?, val packageName: String)

    private fun dir(userId: Int) = File(ctx.filesDir, "blackbox/$userId").apply { mkdirs() }

    fun getInstalledApplications(flags: Int, userId: Int): List<ApplicationInfo> =
        dir(userId).listFiles { f -> f.name.endsWith(".apk") }.orEmpty().sortedBy { it.name }.map { f ->
            ApplicationInfo().apply {
                packageName = f.name.removeSuffix(".apk"); sourceDir = f.path; publicSourceDir = f.path
            }
        }

    fun installPackageAsUser(apk: File, userId: Int): InstallResult {
        // Each install is read from a copy under a new name: what was parsed for a path may be kept.
        val copy = apk.copyTo(File.createTempFile("install", ".part", dir(userId)), overwrite = true)
        val pkg = ctx.packageManager.getPackageArchiveInfo(copy.path, 0)?.packageName
            ?: return InstallResult(false, "Ce fichier n'est pas un APK valide", "").also { copy.delete() }
        copy.renameTo(File(dir(userId), "$pkg.apk"))
        return InstallResult(true, null, pkg)
    }

    fun uninstallPackageAsUser(pkg: String, userId: Int) {
        File(dir(userId), "$pkg.apk").delete()
    }

    fun launchApk(pkg: String, userId: Int): Boolean = File(dir(userId), "$pkg.apk").exists()

    companion object {
        /** The real engine attaches to the application; this one finds it the same way. */
        fun get(): BlackBoxCore = BlackBoxCore(
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
        )
    }
}
