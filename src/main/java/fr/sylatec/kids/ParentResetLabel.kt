/*
 * Shows the label for resetting today's counter to zero, as plain row-content text.
 */
package fr.sylatec.kids

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ParentResetLabel() {
    Text("Remettre le compteur du jour à zéro")
}
