/*
 * Keeps each profile's game saves in private app storage as one folder per profile and game, and
 * offers listing, size and last-change stats, reset, copying between profiles and a zip export.
 * Every path starts from root. size and last skip dot-files, so the ".reset" marker written by
 * reset and copy never counts toward size or latest change.
 */
package fr.sylatec.kids

import android.content.Context
import java.io.File
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

// Le coffre-fort : sous filesDir/vault/<profil>/<jeu>/.
object Vault {
    /**
     * VaultProvider builds this same path on its own, so both must stay in step.
     */
    fun root(c: Context): File = File(c.filesDir, "vault")

    // Les jeux d'un profil = ses sous-dossiers, triés par nom.
    fun games(c: Context, profile: String): List<File> =
        File(root(c), profile).listFiles { f -> f.isDirectory }?.sortedBy { it.name } ?: emptyList()

    /**
     * Because hidden files are skipped, a game that was just reset reports 0 bytes even though its
     * marker exists.
     */
    fun size(dir: File): Long = dir.walkTopDown().filter { it.isFile && !it.name.startsWith(".") }.sumOf { it.length() }

    /**
     * With no visible files, for example right after reset, this returns 0.
     */
    fun last(dir: File): Long = dir.walkTopDown().filter { it.isFile && !it.name.startsWith(".") }
        .maxOfOrNull { it.lastModified() } ?: 0L

    /**
     * The folder is emptied and recreated, then gets a ".reset" marker holding the current epoch
     * milliseconds.
     */
    fun reset(c: Context, profile: String, game: String) {
        val d = File(root(c), "$profile/$game")
        d.deleteRecursively(); d.mkdirs()
        File(d, ".reset").writeText(System.currentTimeMillis().toString())
    }

    // Recopie les sauvegardes d'un profil vers un autre pour ce jeu (mtime à « maintenant »).
    fun copy(c: Context, from: String, to: String, game: String) {
        val src = File(root(c), "$from/$game")
        // The destination is wiped first so no stale files from the target profile survive the
        // copy.
        val dst = File(root(c), "$to/$game").apply { deleteRecursively() }
        src.copyRecursively(dst, overwrite = true)
        // The copied saves look freshly written, so last reports the copy time instead of the
        // source's.
        dst.walkTopDown().filter { it.isFile }.forEach { it.setLastModified(System.currentTimeMillis()) }
        File(dst, ".reset").writeText(System.currentTimeMillis().toString())
    }

    /**
     * Entry names are relative to the vault root, such as "p1/g1/save.dat", and dot-files are
     * included, unlike in size and last.
     */
    fun exportZip(c: Context, out: OutputStream) {
        ZipOutputStream(out).use { zip ->
            val base = root(c)
            base.walkTopDown().filter { it.isFile }.forEach { f ->
                zip.putNextEntry(ZipEntry(f.relativeTo(base).path))
                f.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }
}
