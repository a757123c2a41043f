/*
 * Robolectric tests for VaultProvider under authority fr.sylatec.kids.vault, reached through the
 * ContentResolver. One test takes a save through write, listing, read, setting the modification
 * time, and delete. The other installs a package with an unaccepted signature as the calling uid
 * and expects a SecurityException.
 */
package fr.sylatec.kids

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Bundle
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class VaultProviderTest {
    private val base = "content://fr.sylatec.kids.vault"
    private val resolver get() = Kit.ctx.contentResolver

    private fun provider() = Robolectric.setupContentProvider(VaultProvider::class.java, "fr.sylatec.kids.vault")

    @Test fun appListsWritesReadsSetsMtimeAndDeletes() {
        provider()
        val save = Uri.parse("$base/k1/g1/slot1.sav")
        resolver.openOutputStream(save)!!.use { it.write("niveau 3".toByteArray()) }
        resolver.query(Uri.parse("$base/k1"), null, null, null, null)!!.use { c ->
            c.moveToFirst()
            // Listing a child returns the path relative to that child in column 0 and the size in
            // column 1: "niveau 3" is 8 bytes.
            assertEquals(listOf("g1/slot1.sav", "8"), listOf(c.getString(0), c.getLong(1).toString()))
        }
        assertEquals("niveau 3", resolver.openInputStream(save)!!.use { it.reader().readText() })
        // The method name, the relative path as argument and a "mtime" extra in milliseconds set
        // the file's lastModified.
        resolver.call(Uri.parse(base), "setmtime", "k1/g1/slot1.sav", Bundle().apply { putLong("mtime", 1_700_000_000_000) })
        val file = File(Vault.root(Kit.ctx), "k1/g1/slot1.sav")
        assertEquals(1_700_000_000_000, file.lastModified())
        // Delete reports one row removed and the file must be gone.
        assertEquals(1, resolver.delete(save, null, null))
        assertFalse(file.exists())
    }

    @Test fun callerWithUntrustedSignatureIsRefused() {
        provider()
        shadowOf(Kit.ctx.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = "org.example.other"; signatures = arrayOf(Signature("0102")) })
            setPackagesForUid(4242, "org.example.other")
        }
        // Mapping uid 4242 to the package and making it the calling uid means the provider sees
        // that package as the caller.
        ShadowBinder.setCallingUid(4242)
        val e = assertThrows(SecurityException::class.java) { resolver.query(Uri.parse("$base/k1"), null, null, null, null) }
        assertEquals("appli non autorisée", e.message)
    }
}
