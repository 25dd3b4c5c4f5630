/*
 * Suspending wrapper whose whole work is one call to buscar.
 */
package com.velvavex.instalador

import androidx.compose.runtime.MutableState

private suspend fun buscarTvsDesdeOctavo(buscando: MutableState<Boolean>, tvs: MutableState<List<SamsungTv.Info>>) {
    buscar(buscando, tvs)
}
