/*
 * Shows the activate label in default text style, callable only within row content.
 */
package fr.sylatec.kids

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ParentActivateLabel() {
    Text("Activer")
}
