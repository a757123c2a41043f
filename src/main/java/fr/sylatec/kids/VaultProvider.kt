/*
 * Exposes the vault to other apps through a content provider. Every entry point calls check first,
 * then maps the URI path onto a file under the vault. query lists files with size and mtime,
 * openFile reads or writes one file, delete removes a file or folder, and call sets a modification
 * time. insert and update do nothing, so all writes go through openFile.
 */
package fr.sylatec.kids

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.ParcelFileDescriptor
import java.io.File
import java.security.MessageDigest

// Expose le coffre sous la forme <profil>/<jeu>/<fichier>.
// Appelable seulement par l'appli elle-même et par les appli aux signatures de confiance.
class VaultProvider : ContentProvider() {

    // Les empreintes (SHA-256) des certificats des appli autorisées.
    private val TRUSTED = setOf(
        "14E7A51E9F6843A94574051E4BD3A1B42088A7A412661E44E1AB404BD8A7DD70",
    )

    /**
     * context is only available once the provider has been created, so this is only called from
     * the entry points.
     */
    private fun root(): File = File(context!!.filesDir, "vault")

    // Chemin de l'URI -> fichier du coffre ; segments vides, « . », « .. » et « / » refusés.
    private fun resolve(uri: Uri): File {
        val seg = uri.pathSegments
        require(seg.isNotEmpty() && seg.all { it.isNotEmpty() && it != ".." && it != "." && !it.contains('/') }) { "chemin invalide" }
        return File(root(), seg.joinToString("/"))
    }

    private fun check() {
        // Calls from this app's own uid skip the signature test.
        if (Binder.getCallingUid() == android.os.Process.myUid()) return
        val pm = context!!.packageManager
        // A uid can be shared by several packages, and one trusted package is enough. A null list
        // means no packages, so the caller is refused.
        val ok = pm.getPackagesForUid(Binder.getCallingUid()).orEmpty().any { pkg ->
            val sigs = runCatching {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures
            }.getOrNull().orEmpty()
            // Each certificate's raw bytes are hashed and written as uppercase hex, two digits per
            // byte, to match the format of the entries in TRUSTED.
            sigs.any { s ->
                MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
                    .joinToString("") { "%02X".format(it) } in TRUSTED
            }
        }
        if (!ok) throw SecurityException("appli non autorisée")
    }

    /**
     * Every URI gets the same generic binary type, whatever the file holds.
     */
    override fun getType(uri: Uri) = "application/octet-stream"

    // La liste des fichiers sous l'URI, avec leur taille et mtime.
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        check()
        val dir = resolve(uri)
        val c = MatrixCursor(arrayOf("path", "size", "mtime"))
        // A URI that names a file or a missing path returns an empty cursor. Paths are relative to
        // the queried folder, so querying "p1" lists "g1/save.dat".
        if (dir.isDirectory) dir.walkTopDown().filter { it.isFile }.forEach { f ->
            c.addRow(arrayOf(f.relativeTo(dir).path, f.length(), f.lastModified()))
        }
        return c
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        check()
        val f = resolve(uri)
        // En écriture, crée les dossiers parents.
        if ('w' in mode) f.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode))
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        check()
        val f = resolve(uri)
        // A whole folder still counts as 1. A missing path, or a deletion that does not finish,
        // gives 0.
        return if (f.exists() && f.deleteRecursively()) 1 else 0
    }

    // « setmtime » : fixe le mtime du fichier désigné par arg.
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        check()
        // arg goes through the same path rules as a URI. If the "mtime" extra is missing, this
        // returns null instead of an empty bundle. Unknown methods do nothing.
        if (method == "setmtime" && arg != null) resolve(Uri.parse(arg)).setLastModified(extras?.takeIf { it.containsKey("mtime") }?.getLong("mtime") ?: return null)
        return Bundle.EMPTY
    }

    /**
     * New files are created through openFile in write mode rather than through insert.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun onCreate(): Boolean = true
}
