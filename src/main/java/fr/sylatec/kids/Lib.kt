package fr.sylatec.kids

/** Un composant : nom, licence et note. */
data class Lib(val name: String, val license: String, val note: String)
