/*
 * Passes the minute count straight to hm and returns hm's string unchanged.
 */
package fr.sylatec.kids

private object TimeTabFormatter5 : (Int) -> String {
    override fun invoke(minutes: Int): String = hm(minutes)
}
