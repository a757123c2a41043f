/*
 * Holds one shared list of demo items behind a volatile field, so all threads see updates; it
 * stays null until filled.
 */
package fr.sylatec.kids

import androidx.compose.ui.graphics.ImageBitmap

/** Éléments partagés pour la démo (null tant qu'ils ne sont pas remplis). */
object Demo {
    @Volatile var items: List<Item>? = null
    class Item(val pk: String, val label: String, val icon: ImageBitmap, val fiche: String)
}
