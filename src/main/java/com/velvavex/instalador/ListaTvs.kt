/*
 * Emits rows in list order into the caller's column; an empty list emits nothing.
 */
package com.velvavex.instalador

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Una fila por televisor encontrado; al pulsarla se elige su IP. */
@Composable
fun ColumnScope.ListaTvs(tvs: List<SamsungTv.Info>, elegida: MutableState<String?>) {
    tvs.forEach { tvItem ->
        val alClic = remember(tvItem) { { elegida.value = tvItem.ip } }
        FilaTv(info = tvItem, onClick = alClic)
    }
}
