/*
 * Exposes hm through the (Int) -> String function type and adds no formatting of its own.
 */
package fr.sylatec.kids

private object TimeTabFormatter3 : (Int) -> String {
    override fun invoke(minutes: Int): String = hm(minutes)
}
