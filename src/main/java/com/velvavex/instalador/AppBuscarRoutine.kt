/*
 * Suspending entry point that hands both states to buscar unchanged.
 */
package com.velvavex.instalador

import androidx.compose.runtime.MutableState

suspend fun appBuscarRoutine(buscando: MutableState<Boolean>, tvs: MutableState<List<SamsungTv.Info>>) {
    buscar(buscando, tvs)
}
