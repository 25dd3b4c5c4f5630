/*
 * Passes both mutable states straight to buscar and adds nothing else.
 */
package com.velvavex.instalador

import androidx.compose.runtime.MutableState

private suspend fun buscarTvsDesdeSexto(buscando: MutableState<Boolean>, tvs: MutableState<List<SamsungTv.Info>>) {
    buscar(buscando, tvs)
}
