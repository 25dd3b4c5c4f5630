/*
 * Builds the reusable pieces of a dark Compose screen: a clickable row that shows one
 * SamsungTv.Info, plus a wide button and a small grey button, all coloured from the private
 * palette here. Each piece takes its action as an onClick lambda and holds no state, so the caller
 * decides what a tap does.
 */
package com.velvavex.instalador

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Paleta ──────────────────────────────────────────────────────────────────
private val Carta2 = Color(0xFF17171E)
private val Hondo = Color(0xFF0E0E13)
/**
 * The alpha byte 0x24 makes this colour about 14% opaque, so the row border shows only as a faint
 * tint over the dark fill.
 */
private val Linea = Color(0x24C9A227)
private val Linea2 = Color(0xFF23232B)
private val Texto = Color(0xFFF2EFE8)
private val Suave = Color(0xFF8E8B84)
private val OroLuz = Color(0xFFE8C87A)

@Composable
private fun FilaTv(info: SamsungTv.Info, onClick: () -> Unit) {
    // The first padding sits outside the click area and spaces rows apart. Clip comes before
    // background and border so both are rounded. The last padding comes after clickable, so the
    // whole padded area still responds to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Hondo)
            .border(1.dp, Linea, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("📺", fontSize = 20.sp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width the icon and chevron leave, which pushes
        // the chevron to the right edge.
        Column(Modifier.weight(1f)) {
            Text(info.nombre, color = Texto, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // A blank model and a null year are dropped. For example, a blank model, year 2020 and
            // an ip give "2020 · " followed by the ip.
            val sub = listOfNotNull(
                info.modelo.ifBlank { null }, info.anio?.toString(), info.ip
            ).joinToString(" · ")
            Text(sub, color = Suave, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }
        Text("›", color = OroLuz, fontSize = 22.sp)
    }
}

@Composable
private fun BotonAncho(texto: String, secundario: Boolean = false, onClick: () -> Unit) {
    // Clip rounds whichever fill then() picks. The secondary style gets Carta2 with a Linea2
    // outline, and the default gets Metal.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .then(
                if (secundario) Modifier.background(Carta2)
                    .border(1.dp, Linea2, RoundedCornerShape(10.dp))
                else Modifier.background(Metal)
            )
            .clickable(onClick = onClick)
            .padding(vertical = 16.dp),
        contentAlignment = Alignment.Center
    ) {
        // The label is near-black on the default fill and Texto on the secondary one, so it
        // contrasts with the chosen background.
        Text(
            texto,
            color = if (secundario) Texto else Color(0xFF191500),
            fontSize = 15.sp, fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
private fun BotonGris(texto: String, onClick: () -> Unit) {
    // Unlike BotonAncho, this box does not fill the width, so it sizes to its label plus padding.
    Box(
        Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Carta2)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        contentAlignment = Alignment.TopStart
    ) { Text(texto, color = Color(0xFFC9C5BC), fontSize = 12.5.sp) }
}
