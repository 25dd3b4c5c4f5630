/*
 * The bar on top of App: the app's name and, with a session in the flow view, the account menu
 * whose one item signs out.
 */
package com.velvavex.instalador

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

/**
 * The bar on top: the app's name and, when [conSesion] is true (a session, in the flow view), the
 * account menu with "Cerrar sesión".
 */
@Composable
internal fun BarraApp(
    altura: Dp,
    menuAbierto: Boolean,
    conSesion: Boolean?,
    onToggleMenu: () -> Unit,
    onCerrarSesion: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().height(altura), verticalAlignment = Alignment.CenterVertically) {
        Text("Instalador", Modifier.weight(1f), color = Texto, fontSize = 18.sp, fontFamily = FontFamily.Serif, letterSpacing = 2.sp)
        if (conSesion == true) BotonGris(if (menuAbierto) "Cuenta ▴" else "Cuenta ▾", onToggleMenu)
    }
    if (menuAbierto && conSesion == true) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            BotonGris("Cerrar sesión") {
                onToggleMenu()
                onCerrarSesion()
            }
        }
    }
}
