package fr.sylatec.kids

import androidx.compose.ui.graphics.ImageBitmap

/** Fiche = texte (facultatif) + captures d'écran. */
class Fiche(val text: String?, val shots: List<ImageBitmap>)
