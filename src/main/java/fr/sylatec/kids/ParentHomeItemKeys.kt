/*
 * Keys must be unique across items; an index outside the list throws.
 */
package fr.sylatec.kids

/** Maps a grid index to the key of the item at that position. */
private class ParentHomeItemKeys(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) {
    fun keyAt(i: Int): Any = key(items[i])
}
