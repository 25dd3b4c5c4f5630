/*
 * Shared visual pieces for an installer's screens: a colour palette and three composables that
 * draw with it. Pastilla renders a tappable pill label whose fill, border, text colour and weight
 * all switch together on one flag. RecuadroIp shows an IP string prominently inside a bordered box
 * with fixed guidance text and an optional link. Logo stacks the app image over a subtitle. They
 * are stateless: every value comes from parameters or resources.
 */
package com.velvavex.instalador

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Paleta ALFA TV
private val Carta2 = Color(0xFF17171E)       // superficie/carta
/**
 * Same RGB as Oro but with a low alpha, so borders tint whatever surface lies beneath them instead
 * of painting solid gold.
 */
private val Linea = Color(0x24C9A227)        // borde fino
private val Linea2 = Color(0xFF23232B)       // separador
/**
 * Suave, Tenue and Oro are internal so other composables in the module can reuse them; the
 * remaining tones stay private to this file.
 */
internal val Suave = Color(0xFF8E8B84)       // texto secundario
internal val Tenue = Color(0xFF5A5851)       // texto apagado
internal val Oro = Color(0xFFC9A227)         // oro
private val OroLuz = Color(0xFFE8C87A)       // destacados

/** Etiqueta en forma de pastilla; en oro cuando está destacada. */
@Composable
private fun Pastilla(texto: String, destacada: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Clip comes before background and clickable, so the fill and the ripple follow the 20.dp
    // rounded shape. Padding comes last, so the whole padded area responds to taps. A highlighted
    // pill gets a translucent gold fill plus a border; a plain one gets only the flat Carta2 fill.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .then(
                if (destacada) Modifier
                    .background(Color(0x22C9A227))
                    .border(1.dp, Linea, RoundedCornerShape(20.dp))
                else Modifier.background(Carta2)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center
    ) {
        // Colour and weight key off the same destacada flag as the background, so text and pill
        // never disagree about the highlighted state.
        Text(
            texto,
            color = if (destacada) OroLuz else Tenue,
            fontSize = 12.5.sp,
            fontWeight = if (destacada) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center
        )
    }
}

/** Recuadro de guía: la IP grande sobre caja oscura. Si [onComoFunciona] no es nulo,
 * se muestra un enlace que lo llama. */
@Composable
internal fun RecuadroIp(ip: String, onComoFunciona: (() -> Unit)?) {
    // Modifier order matches Pastilla: clip, then fill, then border, with padding last so the
    // content sits inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0x14C9A227))
            .border(1.dp, Linea, RoundedCornerShape(10.dp))
            .padding(horizontal = 16.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "ESCRIBE ESTO EN HOST PC IP",
            color = Oro,
            fontSize = 10.sp,
            letterSpacing = 1.6.sp
        )
        Spacer(Modifier.height(10.dp))
        // The ip string is shown exactly as passed, with no formatting or checks. The monospace
        // font gives each digit the same width.
        Text(
            ip,
            color = OroLuz,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.5.sp
        )
        Spacer(Modifier.height(12.dp))
        // A full-width box only 1.dp tall acts as the horizontal divider between the IP and the
        // explanation.
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Linea2)
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "O escribe 0.0.0.0 y así no importa si tu teléfono cambia de dirección. Funciona en la mayoría de los televisores; si no conecta, vuelve y pon la de arriba.",
            color = Suave,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp
        )
        // Passing null hides both the link and its spacer, so the box ends right after the
        // explanation with no extra gap.
        if (onComoFunciona != null) {
            Spacer(Modifier.height(14.dp))
            Text(
                "¿Dónde se escribe? →",
                color = OroLuz,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable(onClick = onComoFunciona)
            )
        }
    }
}

@Composable
internal fun Logo() {
    // The image is limited to 58% of the column width. FillWidth scales its height by the
    // drawable's aspect ratio.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Logo de la app
        Image(
            painter = painterResource(R.drawable.logo_alfa),
            contentDescription = "ALFA TV",
            modifier = Modifier.fillMaxWidth(0.58f),
            contentScale = ContentScale.FillWidth
        )
        Spacer(Modifier.height(12.dp))
        // The small size and wide letter spacing make this a subdued caption under the image.
        Text("INSTALACIÓN EN TELEVISORES SAMSUNG", color = Suave, fontSize = 9.5.sp, letterSpacing = 2.2.sp)
    }
}
