/*
 * Shows the allow label in default text style, callable only within row content.
 */
package fr.sylatec.kids

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.OnboardingAllowLabel() {
    Text("Autoriser")
}
