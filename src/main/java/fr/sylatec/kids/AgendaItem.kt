package fr.sylatec.kids

/**
 * Un créneau de l'agenda : jour, début et durée en minutes, et [blocks] indique si le
 * créneau est bloquant.
 */
data class AgendaItem(
    val id: String,
    val title: String,
    val day: Int,
    val startMin: Int,
    val durationMin: Int,
    val blocks: Boolean,
)
