package fr.sylatec.kids

import androidx.compose.ui.graphics.Color

// Paramètres d'affichage de la grille des jeux.
data class Style(
    val cols: Int,          // jeux par ligne
    val icon: Int,
    val labelSp: Int,       // taille du nom sous l'icône
    val labels: Boolean,    // le nom s'affiche-t-il
    val corner: Int,        // arrondi des cases
    val bg: Color,          // fond de la case
    val fg: Color,          // couleur du nom de jeu
    val timerBar: Boolean,
    val agenda: Boolean,
    val stats: Boolean,
)
