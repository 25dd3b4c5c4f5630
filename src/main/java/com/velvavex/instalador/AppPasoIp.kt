/*
 * Draws the step shown while the phone's IP address must be set on the TV. It shows the TV card
 * when one is known, then one of three messages, then the phone's address box and a waiting note.
 * When desfase holds an address, the mismatch warning wins over both developer-mode messages.
 */
package com.velvavex.instalador

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class AppPasoIp(private val tv: SamsungTv.Info?, private val desfase: String?, private val miIp: MutableState<String?>, private val guiaEnLaIp: MutableState<Boolean>, private val vista: MutableState<Vista>) {
    @Composable
    fun ColumnScope.Content() {
        if (tv != null) {
            FichaTv(tv)
        }
        Spacer(modifier = Modifier.height(18.dp))
        if (desfase != null) {
            Aviso("El televisor tiene anotada la dirección $desfase, pero este teléfono es ${miIp.value}. Hay que corregirla en Host PC IP.", Rojo)
        } else {
            // A null tv compares unequal to true, so an unknown TV gets the enable-developer-mode
            // text.
            if (tv?.modoDesarrollador == true) {
                Aviso("El modo desarrollador ya está activo. Ahora desconecta el televisor de la corriente, espera 10 segundos y vuelve a encenderlo. Apagarlo con el control no sirve.", Oro)
            } else {
                Text(text = "Falta activarle el modo desarrollador con el control remoto. Son unos 3 minutos y se hace una sola vez por televisor.", color = Suave, fontSize = 14.sp, lineHeight = 21.sp, modifier = Modifier)
            }
        }
        Spacer(modifier = Modifier.height(18.dp))
        // Shows a dash while the phone IP is still null, and a tap calls verGuia with both states
        // and true.
        RecuadroIp(miIp.value ?: "—", { verGuia(guiaEnLaIp, vista, true) })
        Spacer(modifier = Modifier.height(18.dp))
        Esperando("En cuanto termines, el instalador sigue solo.")
    }
}
