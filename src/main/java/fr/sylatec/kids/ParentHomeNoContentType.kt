/*
 * Returning null for every item puts all cells in one shared content type.
 */
package fr.sylatec.kids

/** Default content type for grid items: none. */
private object ParentHomeNoContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
