/*
 * Defines the intent extra keys that name a target profile, and the list of selectable themes as
 * name-to-pair-of-ARGB-colour entries, where the zero pair means choosing by age.
 */
package fr.sylatec.kids

/** Extras d'intent : profil visé. */
const val EXTRA_PROFILE = "fr.sylatec.kids.PROFILE"
const val EXTRA_PROFILE_NAME = "fr.sylatec.kids.PROFILE_NAME"

/** Les thèmes visuels (par couleurs Compose ARGB). (0,0) = « Selon l'âge ». */
val THEMES = listOf(
    "Selon l'âge" to (0L to 0L),
    "Océan" to (0xFFCFE8FFL to 0xFF0B2A4AL),
    "Soleil" to (0xFFFFE9A8L to 0xFF3A2A00L),
    "Forêt" to (0xFFD8F3DCL to 0xFF1B4332L),
    "Rose" to (0xFFFFD6E8L to 0xFF5A0A33L),
    "Nuit" to (0xFF1E2A44L to 0xFFFFFFFFL),
    "Fusée" to (0xFF2B2D42L to 0xFFEDF2F4L),
    "Sombre" to (0xFF101114L to 0xFFE8E8E8L),
)

/** Les émojis proposés pour un profil. */
val EMOJIS = listOf("🦊", "🐼", "🦁", "🐸", "🐙", "🦄", "🐢", "🐝", "🚀", "⚽", "🎨", "🌈")

/** Les couleurs proposées pour un profil (ARGB). */
val COLORS = listOf(0xFF3A86FFL, 0xFFE63946L, 0xFF2A9D55L, 0xFFF4A261L, 0xFF9B5DE5L, 0xFF00A6A6L)
