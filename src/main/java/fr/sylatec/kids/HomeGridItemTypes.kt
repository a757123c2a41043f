/*
 * Turns a per-item content-type function into a lookup by index over a fixed list.
 */
package fr.sylatec.kids

private class HomeGridItemTypes(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) {
    fun typeAt(i: Int): Any? = contentType(items[i])
}
