/*
 * Renders the legal notice tab as one scrollable column of numbered sections, built from two
 * private text helpers that fix the heading and body styles. The publisher's identity comes from
 * the LegalInfo constants, the list of open-source components comes from LIBS, and the installed
 * version is read from the package manager each time the tab is composed. Apart from the version
 * and the LegalInfo values, all text is fixed literals. Changing the notice therefore means
 * editing the strings here or the constants in LegalInfo.
 */
package fr.sylatec.kids

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.sylatec.kids.LegalInfo.ADDRESS
import fr.sylatec.kids.LegalInfo.CONTACT
import fr.sylatec.kids.LegalInfo.EDITOR
import fr.sylatec.kids.LegalInfo.LEGAL_FORM
import fr.sylatec.kids.LegalInfo.PUBLISHER
import fr.sylatec.kids.LegalInfo.REGISTRATION

/**
 * Each entry is built from three strings that section 6 reads back as name, license and note.
 * Order here is display order, and adding an entry adds a bullet with no other change.
 */
private val LIBS = listOf(
    Lib("NewBlackbox (ALEX5402), moteur de bac à sable — version allégée",
        "Apache-2.0", "Dérivé de la lignée BlackBox / VirtualApp ; modifications indiquées dans FORK.md"),
    Lib("FreeReflection (tiann)", "Apache-2.0", "Accès aux API Android internes"),
    Lib("toml4j (moandjiezana)", "MIT", "Lecture de configuration"),
    Lib("AndroidX, Jetpack Compose, Material (Google)", "Apache-2.0", "Interface"),
    Lib("Kotlin et bibliothèques JetBrains", "Apache-2.0", "Langage et exécution"),
    Lib("Émojis Noto (Google)", "Apache-2.0 / SIL OFL", "Pictogrammes affichés par Android"),
)

/**
 * Section title style: bold 18 sp with 18 dp above and 4 dp below, so the larger top gap is what
 * visually separates one numbered section from the previous paragraph.
 */
@Composable
private fun heading(s: String) =
    Text(s, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 18.dp, bottom = 4.dp))

/**
 * Body text style used for every block of the notice. The 20 sp line height on 14 sp text keeps
 * long multi-line paragraphs readable, and 4 dp bottom padding spaces consecutive paragraphs
 * within a section.
 */
@Composable
private fun paragraph(s: String) =
    Text(s, fontSize = 14.sp, lineHeight = 20.sp, modifier = Modifier.padding(bottom = 4.dp))

/**
 * Stateless apart from the scroll position and the version lookup, so it can be placed in any tab
 * container that gives it a composition context.
 */
@Composable
fun LegalTab() {
    // A Context is needed only to reach the package manager for the version string below.
    val ctx = LocalContext.current
    // The lookup runs inside runCatching, so any exception becomes "?". For example, if
    // getPackageInfo throws, the header reads "Cabane — version ? — …" and the rest of the tab
    // still renders.
    val version = runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrElse { "?" }
    // verticalScroll is needed because the sections together are far taller than a screen. widthIn
    // caps the column at 760 dp, so on a wide tablet lines stop growing past that width, while
    // narrower screens use their own width.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.verticalScroll(rememberScrollState()).widthIn(max = 760.dp),
    ) {
        // Gray header line placed above section 1, showing the version resolved above inside fixed
        // text.
        Text("Cabane — version $version — mis à jour le 9 décembre 2026", color = Color.Gray)

        heading("1. Éditeur")
        // Each field is joined with "\n", so they appear as separate lines inside one paragraph
        // rather than as separate composables. Because the values are const imports, editing
        // LegalInfo updates this block.
        paragraph(
            "Application éditée par $EDITOR.\n" +
            "Forme : $LEGAL_FORM\n" +
            "Siège : $ADDRESS\n" +
            "Immatriculation : $REGISTRATION\n" +
            "Directeur de la publication : $PUBLISHER\n" +
            "Contact : $CONTACT"
        )
        // Separate paragraph from the identity block so it gets its own bottom padding.
        paragraph(
            "Application destinée aux parents, qui la configurent pour leurs enfants. Elle " +
            "n'est liée à aucun compte ni service en ligne de l'éditeur. Si vous l'avez " +
            "installée depuis Google Play, Google traite lui-même les données d'installation " +
            "et de mise à jour, selon sa propre politique de confidentialité ; l'éditeur n'y " +
            "a pas accès."
        )

        heading("2. Données personnelles et vie privée")
        // Sections 2 to 5 are plain literals, and their wording is the only place these privacy
        // and permission statements exist in the shown code.
        paragraph(
            "Responsable du traitement : le parent ou tuteur qui installe et configure " +
            "l'application sur sa tablette. L'éditeur ne reçoit, ne collecte et n'héberge " +
            "aucune donnée."
        )
        paragraph(
            "Données enregistrées, uniquement sur cette tablette : prénoms et avatars des " +
            "profils, année de naissance (pour choisir la tranche d'âge), applis autorisées, " +
            "durées d'utilisation par jour et par appli, rendez-vous de l'agenda, réglages " +
            "d'apparence, empreinte salée (SHA-256) du code parent et journal des séances " +
            "(appli, début, fin ; conservé 90 jours) qui alimente le bilan. Les sauvegardes " +
            "de jeux sont conservées dans le bac à sable de chaque profil."
        )
        // The "\n\n" sequences split this single composable into visual sub-paragraphs without
        // adding extra padding.
        paragraph(
            "L'application ne comporte ni publicité, ni outil de mesure d'audience, ni " +
            "traceur, ni compte utilisateur. Elle ne demande pas l'accès à la localisation, " +
            "aux contacts, à l'agenda Android, aux appels, aux SMS ni au microphone. Aucune " +
            "donnée n'est envoyée à l'éditeur.\n\n" +
            "Filtre web (actif par défaut jusqu'à 12 ans, option du parent au-delà) : " +
            "pendant qu'un profil filtré est ouvert, l'application crée un VPN local qui " +
            "ne traite que les requêtes DNS (les noms de sites demandés par l'appareil, " +
            "sans leur contenu). Elles sont comparées à une liste de mots sur la tablette, " +
            "puis transmises au service DNS « famille » de CleanBrowsing (185.228.168.168) " +
            "pour obtenir l'adresse du site ; ce service tiers voit donc l'adresse IP de la " +
            "tablette et les noms de sites demandés, selon sa propre politique de " +
            "confidentialité. Rien d'autre ne passe par ce VPN, et aucune donnée n'est " +
            "conservée par l'application.\n\n" +
            "Option facultative « Attention pendant le jeu » : désactivée par défaut, le " +
            "parent peut l'activer profil par profil. Elle utilise alors la caméra frontale " +
            "pendant les séances de jeu seulement. L'analyse (clignements des yeux, bâillements, " +
            "direction du regard) est faite sur la tablette ; aucune image, vidéo ni donnée " +
            "biométrique d'identification n'est enregistrée ni transmise. Seuls des chiffres " +
            "agrégés par séance sont conservés 90 jours, avec les séances. Une notification " +
            "est affichée pendant la mesure. Cette fonction n'est pas un dispositif médical " +
            "et ne produit aucun diagnostic ; elle est destinée à aider les parents à repérer, " +
            "par comparaison avec les habitudes de l'enfant, un jeu qui change son comportement. " +
            "Elle exige l'accord des détenteurs de l'autorité parentale et peut être arrêtée à " +
            "tout moment."
        )
        paragraph(
            "Durée de conservation : tant que le profil existe. Droit d'accès, de " +
            "rectification et d'effacement (RGPD art. 15-17) : l'espace parent permet de " +
            "modifier un profil, d'exporter la configuration, de supprimer un profil (ses " +
            "applis isolées et leurs données sont alors effacées) ; la désinstallation " +
            "efface tout le reste. Les enfants de moins de 15 ans sont placés sous la " +
            "responsabilité de leurs parents (loi Informatique et Libertés, art. 45)."
        )
        paragraph(
            "Les applications de tiers ajoutées au bac à sable (par exemple un service de " +
            "musique ou de vidéo pour enfants) restent soumises à leurs propres conditions " +
            "et à leur propre politique de confidentialité ; elles peuvent accéder à Internet."
        )

        heading("3. Autorisations Android utilisées")
        // One paragraph with "•" bullets separated by "\n". A new permission line needs a "\n" on
        // the previous literal, or it will run on from that line.
        paragraph(
            "• Accès aux données d'utilisation : mesurer le temps passé dans chaque appli.\n" +
            "• Affichage par-dessus les autres applis : afficher le préavis de fin de temps " +
            "et revenir à l'accueil.\n" +
            "• Notifications et service au premier plan : garder la surveillance active.\n" +
            "• VPN local (filtre web) : filtrer les requêtes DNS, voir section 2.\n" +
            "• Ignorer l'optimisation de batterie : éviter l'arrêt de la surveillance par " +
            "le système.\n" +
            "• Écran d'accueil : remplacer l'accueil Android par l'espace enfant.\n" +
            "• Caméra (facultatif, désactivée par défaut) : mesurer l'attention pendant le " +
            "jeu, sur la tablette, sans enregistrer d'image.\n" +
            "• Liste des applications installées : proposer au parent les applis à autoriser."
        )

        heading("4. Limites et avertissement")
        paragraph(
            "Cette application est une aide à l'organisation familiale, pas un dispositif " +
            "de sécurité infaillible : sans droits d'administrateur d'appareil, un " +
            "utilisateur déterminé peut contourner le verrouillage (réglages Android, " +
            "redémarrage en mode sans échec). Les durées et limites sont indicatives, à " +
            "quelques secondes près. Elle ne remplace ni la présence des parents ni les " +
            "recommandations de santé sur l'usage des écrans."
        )
        paragraph(
            "Le bac à sable fait exécuter des applications Android à l'intérieur de " +
            "l'application. Certaines applications peuvent refuser de fonctionner ou se " +
            "comporter différemment ; l'éditeur ne garantit la compatibilité d'aucune " +
            "application tierce. N'y installez que des applications dont vous détenez les " +
            "droits d'utilisation."
        )

        heading("5. Contenus, jeux et marques")
        paragraph(
            "Aucun jeu, ROM, image ou contenu protégé n'est fourni avec l'application. " +
            "Les jeux rétro qui peuvent y être ajoutés sont des applications distinctes, " +
            "construites par l'utilisateur à partir de ses propres exemplaires légitimement " +
            "acquis. Les noms et logos cités (Android, Samsung, Nintendo, Sega, etc.) sont " +
            "des marques de leurs titulaires respectifs, sans lien avec l'éditeur ; cette " +
            "application n'est ni affiliée à, ni approuvée par ces sociétés."
        )

        heading("6. Licences des composants libres")
        // Renders one bullet per LIBS entry in list order, using the paragraph style.
        LIBS.forEach {
            // The format appends a period after the note. For example, the FreeReflection entry
            // becomes "• FreeReflection (tiann) — Apache-2.0. Accès aux API Android internes.", so
            // notes in LIBS must not end with their own period or it would double.
            paragraph("• ${it.name} — ${it.license}. ${it.note}.")
        }
        // Written out as literal text rather than as LIBS entries, because these components are
        // described as shipped in separate builds, not in this app.
        paragraph(
            "Les jeux rétro construits à partir du même dépôt embarquent en plus " +
            "LibretroDroid (GPL-3.0) et des cœurs d'émulation libretro (Genesis Plus GX, " +
            "snes9x, bsnes, gambatte, ScummVM, etc.) sous leurs licences respectives " +
            "(GPL-2.0/3.0 et assimilées) ; leur code source est disponible auprès de leurs " +
            "auteurs et de l'éditeur sur demande."
        )
        paragraph(
            "Ces logiciels sont fournis « en l'état », sans garantie d'aucune sorte."
        )

        heading("7. Propriété intellectuelle")
        paragraph(
            "© $EDITOR. Le code et les éléments graphiques propres à l'application " +
            "(icône, interface) sont la propriété de l'éditeur, sous réserve des licences " +
            "ci-dessus."
        )

        heading("8. Droit applicable")
        paragraph(
            "Droit français. Pour toute question ou demande relative aux données, écrire au " +
            "contact indiqué à la section 1 ; à défaut de réponse, saisine possible de la " +
            "CNIL (www.cnil.fr)."
        )

        // Adds 24 dp after the last paragraph so that, when scrolled to the end, the final line is
        // not pressed against the bottom edge.
        Spacer(Modifier.height(24.dp))
    }
}
