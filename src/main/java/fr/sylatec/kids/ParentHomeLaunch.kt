/*
 * When invoked, launches the main activity of a package from the given context.
 */
package fr.sylatec.kids

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

internal class ParentHomeLaunch(
    private val pm: PackageManager,
    private val pk: String,
    private val ctx: Context,
) : () -> Unit {
    override operator fun invoke() {
        // Without a launch intent nothing happens; NEW_TASK is required because ctx need not be an
        // Activity.
        pm.getLaunchIntentForPackage(pk)
            ?.let { ctx.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
}
