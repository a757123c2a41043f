/*
 * Draws one tappable tile for each entry of EMOJIS inside a flow row, using two MutableState
 * holders that the caller owns. A tap writes that tile's emoji into emojiState, and the state
 * change recomposes the row so the highlight follows the new match. colorState is only read here,
 * to tint and outline the selected tile.
 */
package fr.sylatec.kids

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Row of selectable emoji tiles; the selected one is tinted and outlined in the profile color.
internal class EmojiChoices(
    private val emojiState: MutableState<String>,
    private val colorState: MutableState<Long>,
) : @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        // invoke receives the FlowRowScope as a plain parameter because the class stands in for
        // FlowRow's content, and with(scope) puts it back as the receiver.
        with(scope) {
            // Tiles keep EMOJIS order, and selection compares strings, so a repeated entry would
            // highlight every copy.
            EMOJIS.forEach { e ->
                val sel = emojiState.value == e
                // The selected fill is the profile color at 35% opacity, and every other tile gets
                // a fixed light grey.
                Box(
                    modifier = Modifier
                        .size(84.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(if (sel) Color(colorState.value).copy(alpha = 0.35f) else Color(0xFFEDEDF3))
                        .then(
                            if (sel) {
                                // The outline reuses the 22.dp clip shape so it follows the
                                // rounded corners, drawn at full opacity over the lighter fill.
                                Modifier.border(4.dp, Color(colorState.value), RoundedCornerShape(22.dp))
                            } else {
                                // An empty Modifier makes then() change nothing for tiles that are
                                // not selected.
                                Modifier
                            }
                        )
                        .clickable { emojiState.value = e },
                    contentAlignment = Alignment.Center,
                ) { Text(text = e, fontSize = 50.sp) }
            }
        }
    }
}
