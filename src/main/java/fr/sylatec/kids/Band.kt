/*
 * Age ranges, each paired with the label displayed for it.
 */
package fr.sylatec.kids

enum class Band(val label: String) { B3_6("3-6 ans"), B6_9("6-9 ans"), B9_12("9-12 ans"), B12_15("12-15 ans") }
