/*
 * Wraps hm as an (Int) -> String object, so its output is exactly hm's.
 */
package fr.sylatec.kids

private object TimeTabFormatter11 : (Int) -> String {
    override fun invoke(minutes: Int): String = hm(minutes)
}
