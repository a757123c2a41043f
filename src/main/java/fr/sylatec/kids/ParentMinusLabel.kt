/*
 * Shows a typographic minus sign, not a hyphen, as plain row-content text.
 */
package fr.sylatec.kids

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ParentMinusLabel() {
    Text("−")
}
