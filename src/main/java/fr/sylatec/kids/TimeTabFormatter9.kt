/*
 * Gives hm a named (Int) -> String object that can be passed wherever a minutes formatter is
 * expected.
 */
package fr.sylatec.kids

private object TimeTabFormatter9 : (Int) -> String {
    override fun invoke(minutes: Int): String = hm(minutes)
}
