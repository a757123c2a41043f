/*
 * Key function that ignores its item and always returns null.
 */
package fr.sylatec.kids

internal object HomeItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
