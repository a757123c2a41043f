/*
 * Holds the publisher's identity and contact lines as compile-time string constants, which the
 * legal notice tab interpolates into its text.
 */
package fr.sylatec.kids

// Informations légales et de contact de l'éditeur, reprises dans l'onglet Mentions légales.
object LegalInfo {
    const val EDITOR = "Exemple SAS"
    const val LEGAL_FORM = "SAS au capital de 100 €"
    const val ADDRESS = "1 rue de l'Exemple, 00000 Exempleville, France"
    const val REGISTRATION = "RCS Exempleville 000 000 000 · TVA FR00000000000"
    const val PUBLISHER = "Jean Dupont, Président"
    const val CONTACT = "contact@editeur.example · DPO : dpo@editeur.example"
}
