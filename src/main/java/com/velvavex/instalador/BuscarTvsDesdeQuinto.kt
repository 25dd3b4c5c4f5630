/*
 * Delegates to buscar, handing over the same buscando and tvs states.
 */
package com.velvavex.instalador

import androidx.compose.runtime.MutableState

private suspend fun buscarTvsDesdeQuinto(buscando: MutableState<Boolean>, tvs: MutableState<List<SamsungTv.Info>>) {
    buscar(buscando, tvs)
}
