/*
 * Models the result of checking one app against the policy right now, as a closed set of cases
 * each carrying what is needed to report it.
 */
package fr.sylatec.kids

/** Outcome of the policy check for one app right now. */
sealed class Verdict {
    data class Ok(val remainingSec: Long) : Verdict() // allowed, with the time left
    data class Locked(val untilMs: Long) : Verdict() // locked until the given time
    data class OutsideHours(val reopenMin: Int) : Verdict() // outside the allowed hours
    object OverLimit : Verdict() // time budget is spent
    data class Blocked(val title: String) : Verdict() // blocked outright
}
