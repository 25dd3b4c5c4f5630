/*
 * One page of the step-by-step guide (PantallaGuia's pager draws each with it): the step's image
 * when it has one, and its text through conNegritas with ##IP## replaced by the phone's address.
 */
package com.velvavex.instalador

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Un paso de la guía: su texto, con **negritas** y ##IP## donde va la dirección, y su imagen. */
data class PasoGuia(val texto: String, val imagen: Int?)

/** Una página de la guía: la imagen del paso, si tiene, y su texto con la IP del teléfono. */
@Composable
internal fun PaginaGuia(pasos: List<PasoGuia>, ip: String, pagina: Int) {
    val paso = pasos[pagina]
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        if (paso.imagen != null) {
            Image(
                painter = painterResource(paso.imagen),
                contentDescription = "Paso ${pagina + 1}",
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.FillWidth,
            )
            Spacer(Modifier.height(16.dp))
        }
        Text(conNegritas(paso.texto.replace("##IP##", "**$ip**")), color = Suave, fontSize = 15.sp, lineHeight = 22.sp)
    }
}
