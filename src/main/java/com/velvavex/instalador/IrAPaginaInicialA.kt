/*
 * Jumps the given pager to its first page at once, without animation, and returns after the jump.
 */
package com.velvavex.instalador

import androidx.compose.foundation.pager.PagerState

// Helpers con la parte suspendida: pager.scrollToPage() es una
// función suspendida y Kotlin no permite llamarla desde un lambda no-suspend.

private suspend fun irAPaginaInicialA(pager: PagerState) {
    pager.scrollToPage(0)
}
