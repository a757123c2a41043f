/*
 * Sums a list of gaze observations (Stats.GazeSession) into the rates that WeekReport and Coach
 * compare: blinks per minute of face time, the share of time the gaze was away, and yawns per hour.
 */
package fr.sylatec.kids

class GazeStat(
    val sessions: Int,
    val blinkPerMin: Double,
    val awayPct: Int,
    val yawns: Int,
    val yawnPerHour: Double,
    /** Enough measures to compare: at least MIN_SESSIONS sessions and MIN_FACE_SEC of face time. */
    val solid: Boolean,
) {
    companion object {
        const val MIN_SESSIONS = 3
        const val MIN_FACE_SEC = 600L

        /** null for an empty list. */
        fun of(list: List<Stats.GazeSession>): GazeStat? {
            if (list.isEmpty()) return null
            val face = list.sumOf { it.faceSec }
            val seen = list.sumOf { (it.end - it.start) / 1000 }
            val yawns = list.sumOf { it.yawns }
            return GazeStat(
                list.size,
                if (face > 0) list.sumOf { it.blinks } * 60.0 / face else 0.0,
                if (seen > 0) (list.sumOf { it.awaySec } * 100 / seen).toInt() else 0,
                yawns,
                if (seen > 0) yawns * 3600.0 / seen else 0.0,
                list.size >= MIN_SESSIONS && face >= MIN_FACE_SEC,
            )
        }
    }
}
