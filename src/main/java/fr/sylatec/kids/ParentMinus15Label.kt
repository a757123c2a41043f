/*
 * Shows the minus-fifteen label, using a typographic minus sign rather than a hyphen.
 */
package fr.sylatec.kids

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ParentMinus15Label() {
    Text("−15")
}
