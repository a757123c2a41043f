package fr.sylatec.kids

// One step of a setup checklist: ok() reports whether the step is done,
// open() lets the user act on it.
internal class Step(
    val title: String,
    val why: String,
    val required: Boolean,
    val ok: () -> Boolean,
    val open: () -> Unit,
)
