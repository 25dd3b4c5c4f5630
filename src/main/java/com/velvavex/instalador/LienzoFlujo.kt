/*
 * The flow canvas shown beside the card from 760 dp wide: the three steps of the flow stacked with
 * Hecho, Esperando and Punto by the current step, and the phone's address.
 */
package com.velvavex.instalador

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The flow canvas beside the card on wide screens: the three steps, done, in progress or still
 * to come by the current [paso], and the phone's address.
 */
@Composable
internal fun LienzoFlujo(paso: Paso, miIp: String?, modifier: Modifier = Modifier) {
    // 0 the TV, 1 the account, 2 the install; FIN marks all three done.
    val actual = when (paso) {
        Paso.CUENTA -> 1
        Paso.INSTALANDO -> 2
        Paso.FIN -> 3
        else -> 0
    }
    Column(modifier.padding(vertical = 24.dp), verticalArrangement = Arrangement.Center) {
        Text("CÓMO FUNCIONA", color = Oro, fontSize = 10.5.sp, letterSpacing = 2.sp)
        Spacer(Modifier.height(18.dp))
        listOf("Preparar el televisor", "Entrar con tu cuenta Samsung", "Instalar la app").forEachIndexed { i, texto ->
            when {
                i < actual -> Hecho(texto)
                i == actual -> Esperando(texto)
                else -> Punto("${i + 1}", texto)
            }
            if (i <= actual) Spacer(Modifier.height(14.dp))
        }
        Spacer(Modifier.height(18.dp))
        Text("Este teléfono: ${miIp ?: "sin WiFi"}", color = Tenue, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
    }
}
