package fr.sylatec.kids

/**
 * Un conseil : une observation issue d'une règle, un texte ([text]), son explication ([why]),
 * un ton, et éventuellement une action : une transformation [apply] du profil ou un onglet
 * à ouvrir ([openTab]).
 */
data class Advice(
    /** Identifiant de la règle qui a produit le conseil. */
    val rule: String,
    /** Le texte du conseil. */
    val text: String,
    /** L'explication du conseil. */
    val why: String,
    val tone: Tone,
    /** Libellé du bouton d'action ; null ⇒ aucun libellé. */
    val actionLabel: String? = null,
    /** Transformation du profil ; null ⇒ ne touche pas au profil. */
    val apply: ((Profile) -> Profile)? = null,
    /** Index de l'onglet à ouvrir ; null ⇒ aucun. */
    val openTab: Int? = null,
) {
    /** Ton du conseil : encourager, ajuster, ou ouvrir la conversation. */
    enum class Tone { POSITIVE, ADJUST, TALK }
}
