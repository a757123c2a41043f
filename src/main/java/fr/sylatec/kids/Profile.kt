/*
 * Holds one child's settings as an immutable data class: daily limits, allowed time windows,
 * display options and per-app quotas and bonuses. It also derives an age band from the birth year.
 */
package fr.sylatec.kids

import java.util.Calendar

data class Profile(
    val id: String, val name: String, val emoji: String, val color: Long, val birthYear: Int,
    val allowed: Set<String> = emptySet(),
    val weekdayLimitMin: Int = 60, val weekendLimitMin: Int = 120,
    // Plages horaires (minutes depuis minuit). Par défaut : semaine 7h-20h, week-end 8h-21h.
    val weekdayFrom: Int = 420, val weekdayTo: Int = 1200,
    val weekendFrom: Int = 480, val weekendTo: Int = 1260,
    val agenda: List<AgendaItem> = emptyList(),
    val theme: Int = 0,
    val iconScale: Float = 1f,
    val showLabels: Boolean = true,
    val cols: Int = 0,                 // nombre d'icônes par ligne
    val timerStyle: Int = 0,           // style d'horloge
    val showAgenda: Boolean = true,    // affiche l'agenda sur l'écran profil
    val greeting: String = "",
    val order: Int = 0,
    val manual: List<String> = emptyList(),  // packages d'un profil manuel
    val warnMin: Int = 5,              // avertir X min avant la fin
    val appLimits: Map<String, Int> = emptyMap(),  // quota par appli (pkg → minutes/jour)
    val webFilter: Int = -1,           // filtre web du profil (-1 = selon l'âge)
    val webBrowser: Boolean = false,   // autorise l'accès au web (navigateurs)
    val gaze: Boolean = false,         // verrou par le regard
    val bonusApps: Map<String, Pair<Int, Int>> = emptyMap(),  // pkg → (seuil min, bonus min) ajouté au quota du jour
) {
    /**
     * Recomputed from the current calendar year on every read and ignores the birthday, so a birth
     * year eight years back gives 8 for the whole year.
     */
    val age: Int get() = Calendar.getInstance().get(Calendar.YEAR) - birthYear
    val band: Band
        get() = when {
            // Thresholds are tested in ascending order and the first match wins: age 8 gives B6_9,
            // 9 gives B9_12, any age from 12 up gives B12_15, and a future birth year gives a
            // negative age and B3_6.
            age < 6 -> Band.B3_6
            age < 9 -> Band.B6_9
            age < 12 -> Band.B9_12
            else -> Band.B12_15
        }
}
