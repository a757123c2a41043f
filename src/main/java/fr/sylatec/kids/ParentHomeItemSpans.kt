/*
 * Lets a lazy grid ask for spans by index, passing the stored item to the span function.
 */
package fr.sylatec.kids

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Maps a grid index to the span of the item at that position. */
private class ParentHomeItemSpans(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<*>,
) {
    /**
     * An index outside the list throws from the list access.
     */
    fun spanAt(scope: LazyGridItemSpanScope, i: Int): GridItemSpan = span(scope, items[i])
}
