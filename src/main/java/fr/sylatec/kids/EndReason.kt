/*
 * Lists the reasons a session can end, each with a stored code and a French label; imposed marks
 * the four reasons driven by limits or schedules.
 */
package fr.sylatec.kids

/** Raison de fin de session. imposed = limite/horaire/agenda (le contrôle s'impose à l'enfant). */
enum class EndReason(val code: String, val label: String) {
    QUIT("quit", "arrêt volontaire"),
    LIMIT("limit", "limite du jour"),
    APP_LIMIT("applimit", "limite de l'appli"),
    HOURS("hours", "fin de plage horaire"),
    AGENDA("agenda", "rendez-vous de l'agenda"),
    LOCK("lock", "verrouillage"),
    SWITCH("switch", "changement de profil");

    val imposed get() = this == LIMIT || this == APP_LIMIT || this == HOURS || this == AGENDA
    /**
     * An unknown code falls back to QUIT, so of never throws.
     */
    companion object { fun of(c: String) = entries.firstOrNull { it.code == c } ?: QUIT }
}
