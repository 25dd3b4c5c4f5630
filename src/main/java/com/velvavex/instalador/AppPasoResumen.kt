/*
 * Draws the summary step by handing the failure and success results to Resumen unchanged.
 */
package com.velvavex.instalador

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class AppPasoResumen(private val fallo: TizenInstaller.Resultado.Fallo?, private val ok: TizenInstaller.Resultado.Ok?) {
    @Composable
    fun ColumnScope.Content() {
        Resumen(fallo, ok)
    }
}
