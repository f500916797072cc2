@file:JvmName("NavKt")

package life.lazyfox.app.ui

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Has no default: reading it outside a provider throws "no nav".
 */
val LocalNav = staticCompositionLocalOf<Nav> { error("no nav") }

/** Tick counter provided to the composition; defaults to 0. */
val LocalTick = compositionLocalOf { 0 }
