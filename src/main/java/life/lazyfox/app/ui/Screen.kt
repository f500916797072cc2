/*
 * Pairs an integer depth with a Route that may be null.
 */
package life.lazyfox.app.ui

internal data class Screen(val depth: Int, val route: Route?)
