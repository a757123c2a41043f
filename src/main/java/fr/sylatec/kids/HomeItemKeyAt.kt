/*
 * Adapts an item key function to indexes; out-of-range indexes throw.
 */
package fr.sylatec.kids

internal class HomeItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
