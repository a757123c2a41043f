/*
 * Draws a bold 26 sp start label, callable only from row content because of its RowScope receiver.
 */
package fr.sylatec.kids

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.FicheStartLabel() {
    Text("▶ Démarrer", fontSize = 26.sp, fontWeight = FontWeight.Bold)
}
