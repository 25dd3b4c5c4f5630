/*
 * Shows a centered stop message for an unsupported television, naming the one found by its
 * descripcion.
 */
package com.velvavex.instalador

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
fun ColumnScope.TvNoCompatible(encontrada: SamsungTv.Info?) {
    // A null encontrada falls back to a generic label, so the sentence still reads naturally.
    val nombre = encontrada?.descripcion ?: "modelo antiguo"
    Centrado(
        icon = "🛑",
        title = "Este televisor todavía no es compatible",
        sub = "Encontramos un $nombre. Los Samsung anteriores a 2018 usan un sistema de permisos distinto y aún no podemos instalar en ellos. No es problema de tu red ni de tu cuenta. Escríbenos a soporte.ejemplo.example.",
    )
}
