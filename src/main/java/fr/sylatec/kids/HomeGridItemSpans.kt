/*
 * Lets a lazy grid ask for spans by index, passing the stored item at that index to the span
 * function.
 */
package fr.sylatec.kids

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class HomeGridItemSpans(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<*>,
) {
    fun spanAt(scope: LazyGridItemSpanScope, i: Int): GridItemSpan = span(scope, items[i])
}
