/*
 * Shows a game's info sheet as a panel that slides in from the right, over a dimmed backdrop.
 * loadFiche reads a description text and screenshots from the game package's "fiche" asset folder,
 * or from Demo.items. GameSheet loads that sheet once per pk and lays out the title, scrollable
 * text and screenshots, and the two buttons. Tapping the backdrop or Annuler calls onCancel, and
 * Démarrer calls onStart.
 */
package fr.sylatec.kids

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Fiche : volet latéral avec le texte et les captures du jeu —
// Annuler / Démarrer.

// fiche/texte.txt + fiche/*.jpg|png depuis les assets du jeu,
// ou Demo.items pour la démo. kids:browser et sb:* n'ont pas de fiche ;
// toute erreur de lecture donne une fiche vide.
fun loadFiche(ctx: Context, pk: String): Fiche {
    // A matching demo entry comes first: its fiche text is used with no screenshots, and the game
    // package is never opened.
    Demo.items?.firstOrNull { it.pk == pk }?.let { return Fiche(it.fiche, emptyList()) }
    if (pk == WebFilter.BROWSER || pk.startsWith(Sandbox.PREFIX)) return Fiche(null, emptyList())
    return try {
        // Opening another app's context throws if pk is not installed; the catch below turns that
        // into an empty sheet.
        val assets = ctx.createPackageContext(pk, 0).assets
        // A missing folder gives null, which becomes an empty list. Sorting fixes the screenshot
        // order by file name, so 01.png shows before 02.jpg.
        val names = assets.list("fiche")?.sorted() ?: emptyList()
        // Text is read only from the exact name texte.txt, and surrounding blank lines are
        // trimmed.
        val text = names.firstOrNull { it == "texte.txt" }
            ?.let { assets.open("fiche/$it").reader().readText().trim() }
        // Only the .jpg and .png suffixes are kept; any other file in the folder is ignored.
        val shots = names.filter { it.endsWith(".jpg") || it.endsWith(".png") }
            .mapNotNull { n ->
                assets.open("fiche/$n").use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
            }
        Fiche(text, shots)
    } catch (_: Throwable) {
        Fiche(null, emptyList())
    }
}

/**
 * A full-screen scrim fades in and out in 200 ms. Tapping it cancels. It is drawn before the
 * panel, so the panel sits on top and takes its own taps.
 */
@Composable
fun GameSheet(visible: Boolean, label: String, pk: String, icon: ImageBitmap,
              onStart: () -> Unit, onCancel: () -> Unit) {
    AnimatedVisibility(visible, enter = fadeIn(tween(200)), exit = fadeOut(tween(200))) {
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f))
            .clickable(onClick = onCancel))
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
        AnimatedVisibility(visible,
            enter = slideInHorizontally(tween(260)) { it },
            exit = slideOutHorizontally(tween(220)) { it }) {
            val context = LocalContext.current
            // Keyed on pk, the load reruns only for a different game. The content leaves
            // composition after the exit animation, so the sheet loads again on the next show.
            val fiche = remember(pk) { loadFiche(context, pk) }
            Box(
                Modifier.fillMaxHeight().fillMaxWidth(0.5f).background(Color(0xFF3A3F4B)),
                contentAlignment = Alignment.TopStart
            ) {
                // The game icon, blurred and at 55% opacity, serves as a tinted backdrop over the
                // grey panel.
                Image(icon, null, Modifier.fillMaxSize().blur(40.dp).alpha(0.55f),
                    contentScale = ContentScale.Crop)
                Column(
                    Modifier.fillMaxSize().navigationBarsPadding().padding(28.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(label, color = Color.White, fontSize = 44.sp,
                        fontWeight = FontWeight.Bold, lineHeight = 50.sp, maxLines = 2,
                        modifier = Modifier.fillMaxWidth().background(Color.Transparent)
                            .padding(bottom = 16.dp))
                    // weight(1f) gives this block whatever height the title and buttons leave, so
                    // long text scrolls and the buttons stay at the bottom.
                    Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                        // A null text, whether from no texte.txt, a demo entry without one, or a
                        // failed load, shows this prompt instead.
                        Text(fiche.text ?: "Appuie sur Démarrer pour jouer !",
                            color = Color.White, fontSize = 19.sp, lineHeight = 27.sp)
                        if (fiche.shots.isNotEmpty()) {
                            Spacer(Modifier.height(20.dp))
                            Row(
                                Modifier.horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Each screenshot is fixed at 170 dp high and keeps its aspect
                                // ratio for width. The row scrolls sideways when they overflow.
                                fiche.shots.forEach { bmp ->
                                    Image(bmp, null, contentScale = ContentScale.FillHeight,
                                        modifier = Modifier.height(170.dp).clip(RoundedCornerShape(12.dp)))
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Both buttons take weight(1f), so they split the width evenly. A 36 dp
                        // radius on a 72 dp height makes fully rounded ends.
                        OutlinedButton(onCancel,
                            modifier = Modifier.weight(1f).height(72.dp),
                            shape = RoundedCornerShape(36.dp),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White)) {
                            Text("Annuler", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        }
                        Button(onStart,
                            modifier = Modifier.weight(1f).height(72.dp),
                            shape = RoundedCornerShape(36.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2A9D55))) {
                            Text("Démarrer", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color.White)
                        }
                    }
                }
            }
        }
    }
}

/** Fiche = texte (facultatif) + captures d'écran. */
class Fiche(val text: String?, val shots: List<ImageBitmap>)
