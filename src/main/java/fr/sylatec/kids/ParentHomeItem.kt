/*
 * Renders one cell of a lazy grid from a list of package, label and icon triples, as a rounded,
 * clickable column with a 72 dp icon above a white, centred label. The index chooses which triple
 * to draw.
 */
package fr.sylatec.kids

import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ───── Grille Parent : élément d'application ─────

class ParentHomeItem(
    private val items: List<Triple<String, String, ImageBitmap>>,
    private val pm: PackageManager,
    private val ctx: Context,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // The index must lie within items or the list access throws; the first element is the
        // package name handed to ParentHomeLaunch.
        val (pkg, label, icon) = items[i]
        val shape = RoundedCornerShape(16.dp)
        // Clip precedes clickable so the press ripple stays inside the rounded corners; padding
        // comes after so the padded area also takes taps.
        Column(
            modifier = Modifier
                .clip(shape)
                .clickable { ParentHomeLaunch(pm, pkg, ctx)() }
                .padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                bitmap = icon,
                contentDescription = label,
                modifier = Modifier.size(72.dp)
            )
            // Longer labels are cut off after the second line.
            Text(
                label,
                color = Color.White,
                textAlign = TextAlign.Center,
                fontSize = 13.sp,
                maxLines = 2
            )
        }
    }
}
