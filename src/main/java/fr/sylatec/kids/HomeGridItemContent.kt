/*
 * Draws one home-grid cell. It reads the item at an index as a package key and label, builds the
 * icon bitmap once per package state, and shows the icon with an optional label in a rounded,
 * clickable column. The icon comes from the demo list first, then a built-in compass drawable, a
 * sandbox lookup or the package manager. A tap hands the cell's data and the shared message and
 * sheet states to HomeTapAction.
 */
package fr.sylatec.kids

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap

internal class HomeGridItemContent(
    private val items: List<*>,
    private val pm: PackageManager,
    private val st: Style,
    private val preview: Boolean,
    private val p: Profile,
    private val ctx: Context,
    private val msg: MutableState<String?>,
    private val sheet: MutableState<Triple<String, String, ImageBitmap>?>,
    private val sheetOn: MutableState<Boolean>,
) {
    @Composable
    fun Content(scope: LazyGridItemScope, i: Int) {
        // Every item must be a Pair of package key and label; anything else fails the cast here.
        val (pk, label) = @Suppress("UNCHECKED_CAST") (items[i] as Pair<String, String>)
        // The icon is reloaded when the package changes on disk.
        val stamp = pkgStamp(pm, pk)
        // Keyed on both the key and the stamp, so the bitmap is rebuilt only when one of them
        // changes, not on every recomposition.
        val bmp: ImageBitmap = remember(pk, stamp) {
            // Demo entries carry their own icon; otherwise it is loaded for the package.
            Demo.items?.firstOrNull { it.pk == pk }?.icon
                ?: run {
                    val drawable: Drawable? = when {
                        pk == WebFilter.BROWSER -> ContextCompat.getDrawable(ctx, android.R.drawable.ic_menu_compass)
                        // The sb: prefix is stripped before the lookup, and the current profile id
                        // chooses which sandbox icon is read.
                        pk.startsWith(Sandbox.PREFIX) -> Sandbox.icon(ctx, pk.removePrefix(Sandbox.PREFIX), p.id)
                        else -> pm.getApplicationIcon(pk)
                    }
                    // A null drawable throws here; every icon is rasterized to 256 by 256 pixels,
                    // whatever size it is drawn at.
                    drawable!!.toBitmap(256, 256).asImageBitmap()
                }
        }
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(st.corner.dp))
                .clickable { HomeTapAction(preview, p, pk, label, bmp, msg, sheet, sheetOn)() }
                .padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                bitmap = bmp,
                contentDescription = label,
                modifier = Modifier.size(st.icon.dp).clip(RoundedCornerShape(st.corner.dp))
            )
            // Labels are optional by style and wrap to at most two centered lines.
            if (st.labels) Text(
                label,
                color = st.fg,
                fontSize = st.labelSp.sp,
                textAlign = TextAlign.Center,
                maxLines = 2
            )
        }
    }
}

/** Changes when the package is installed again or updated (0 for the browser and sandbox keys). */
internal fun pkgStamp(pm: PackageManager, pk: String): Long =
    runCatching { pm.getPackageInfo(pk, 0).lastUpdateTime }.getOrDefault(0L)
