/*
 * Also an instant jump to page zero, callable only from a coroutine.
 */
package com.velvavex.instalador

import androidx.compose.foundation.pager.PagerState

private suspend fun irAPaginaInicialB(pager: PagerState) {
    pager.scrollToPage(0)
}
