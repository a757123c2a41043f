/*
 * One app usage span, with its end reason and warning flag.
 */
package fr.sylatec.kids

data class Session(
    val app: String,      // paquet
    val start: Long,      // ms
    val end: Long,
    val reason: EndReason,
    val warned: Boolean,
) {
    /**
     * Truncates: a 2,500 ms span gives 2.
     */
    val sec: Long get() = (end - start) / 1000
}
