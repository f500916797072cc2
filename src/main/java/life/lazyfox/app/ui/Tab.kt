/*
 * Defines five tabs, each labelled with its own name; Nav starts on Home.
 */
package life.lazyfox.app.ui

enum class Tab(val label: String) { Home("Home"), Sessions("Sessions"), Files("Files"), Devices("Devices"), Settings("Settings") }
