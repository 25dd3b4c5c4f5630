/*
 * Draws the finished-setup step: the TV card when a TV is known, a done banner, and a note that
 * only Samsung account authorization remains.
 */
package com.velvavex.instalador

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class AppPasoListo(private val tv: SamsungTv.Info?) {
    @Composable
    fun ColumnScope.Content() {
        // A null tv skips the card but leaves the rest of the screen unchanged.
        if (tv != null) {
            FichaTv(tv)
        }
        Spacer(modifier = Modifier.height(18.dp))
        Hecho("El televisor ya está listo")
        Spacer(modifier = Modifier.height(18.dp))
        Text(text = "Solo falta tu cuenta Samsung. Samsung tiene que autorizar este televisor. Se abre su página oficial: tu contraseña no pasa por nosotros.", color = Suave, fontSize = 14.sp, lineHeight = 21.sp, modifier = Modifier)
    }
}
