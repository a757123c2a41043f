/*
 * Items that return equal types can reuse each other's composition in the lazy grid.
 */
package fr.sylatec.kids

/** Maps a grid index to the content type of the item at that position. */
private class ParentHomeItemTypes(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) {
    fun typeAt(i: Int): Any? = contentType(items[i])
}
