package fr.sylatec.kids

import java.io.File
import java.nio.file.Files

/** A real APK, made with aapt (as the build makes the app's resources). */
object Apk {
    fun make(pkg: String, label: String): File {
        val dir = Files.createTempDirectory("apk").toFile()
        val manifest = File(dir, "AndroidManifest.xml").apply {
            writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg">
                |<application android:label="$label"/></manifest>""".trimMargin())
        }
        val out = File(dir, "app.apk")
        val p = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path,
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.path).inheritIO().start()
        check(p.waitFor() == 0) { "aapt failed" }
        return out
    }
}
