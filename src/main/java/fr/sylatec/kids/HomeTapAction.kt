/*
 * A tap does nothing in preview mode. A tap shows a message when Store reports the daily limit for
 * pk as reached. Otherwise the tap stores pk, label and icon and raises the visibility flag.
 */
package fr.sylatec.kids

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

/** Action du tap sur une tuile non-URL : limite temps atteinte → message ; sinon → feuille "sûr/pas sûr". */
internal class HomeTapAction(
    private val preview: Boolean,
    private val profile: Profile,
    private val pk: String,
    private val label: String,
    private val bmp: ImageBitmap,
    private val msg: MutableState<String?>,
    private val sheet: MutableState<Triple<String, String, ImageBitmap>?>,
    private val sheetOn: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (preview) return
        if (Store.appLimitReached(profile, pk)) {
            msg.value = "Plus de temps pour ${label} aujourd'hui"
        } else {
            // The sheet reads its package, label and icon from here, while sheetOn alone controls
            // whether it is shown.
            sheet.value = Triple(pk, label, bmp)
            sheetOn.value = true
        }
    }
}
