/*
 * Draws one badge per game of a weekly report inside a flow row, each being a fixed-width column
 * with a coloured star circle above a text label. The class keeps the games, colour palette,
 * context and profile together, and Content reads them when the composition runs.
 */
package fr.sylatec.kids

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The cols list must not be empty, since the colour lookup divides by its size.
 */
internal class CarnetGameBadges(
    private val games: List<WeekReport.Game>,
    private val cols: List<Color>,
    private val context: Context,
    private val profile: Profile,
) {
    /**
     * As a FlowRowScope extension, Content is only callable inside a FlowRow, which wraps each
     * 96dp column onto a new line when the row is full. An empty games list draws nothing.
     */
    @Composable
    fun FlowRowScope.Content() {
        // One round badge per game, colours cycling through the palette
        games.forEachIndexed { i, g ->
            Column(
                modifier = Modifier.width(96.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // With three colours, the fourth game (i = 3) takes cols[0] again.
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .clip(CircleShape)
                        .background(cols[i % cols.size])
                        .border(3.dp, Color.White, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // A game with 2 or more saves shows two stars. Games with 0 or 1 saves show
                    // one.
                    val stars = if (g.saves >= 2) "★★" else "★"
                    Text(
                        stars,
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The label comes from carnetLabel for this game's app. It is centred and cut to
                // two lines within the 96dp column.
                Text(
                    carnetLabel(context, profile, g.app),
                    fontSize = 13.sp,
                    color = Color(0xFF5A3D00),
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                )
            }
        }
    }
}

/** Le nom à afficher pour une clé d'appli : navigateur intégré, appli du bac à sable ou appli installée. */
internal fun carnetLabel(context: Context, profile: Profile, app: String): String = when {
    app == WebFilter.BROWSER -> "Internet"
    app.startsWith(Sandbox.PREFIX) -> Sandbox.apps(context, profile.id)
        .firstOrNull { it.pkg == app.removePrefix(Sandbox.PREFIX) }?.label ?: app.removePrefix(Sandbox.PREFIX)
    else -> runCatching {
        context.packageManager.getApplicationLabel(context.packageManager.getApplicationInfo(app, 0)).toString()
    }.getOrDefault(app)
}
