/*
 * Renders a Compose card for a SamsungTv.Info with a gold header label, the TV name in serif, and
 * a monospace detail line built only from the fields that are present. The color constants set the
 * card's palette. Texto, Suave and Oro are internal, so other files in the module can use them.
 */
package com.velvavex.instalador

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Hondo = Color(0xFF0E0E13)
/**
 * This has the same RGB as Oro with alpha 0x24, so the border is a faint gold.
 */
private val Linea = Color(0x24C9A227)
internal val Texto = Color(0xFFF2EFE8)
internal val Suave = Color(0xFF8E8B84)
internal val Oro = Color(0xFFC9A227)

// Tarjeta con el nombre del televisor y una línea de modelo, año e IP.
@Composable
internal fun FichaTv(info: SamsungTv.Info) {
    // clip comes before background so the fill gets the rounded corners. padding comes last so the
    // content sits inside the border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Hondo)
            .border(1.dp, Linea, RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("📺", fontSize = 20.sp)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all the width left after the icon and spacer.
        Column(Modifier.weight(1f)) {
            Text(
                "TU TELEVISOR", color = Oro,
                fontSize = 9.5.sp,
                letterSpacing = 1.8.sp,
            )
            Spacer(Modifier.height(5.dp))
            Text(
                info.nombre, color = Texto,
                fontFamily = FontFamily.Serif, fontSize = 16.sp,
                lineHeight = 21.sp,
            )
            // A blank modelo and a null anio are dropped before joining. For example, a blank
            // model with year 2021 gives "2021 · " followed by the IP. If every field is missing,
            // the line is empty.
            Text(
                listOfNotNull(
                    info.modelo.takeIf { it.isNotBlank() },
                    info.anio?.toString(),
                    info.ip,
                ).joinToString(" · "),
                color = Suave,
                fontFamily = FontFamily.Monospace, fontSize = 11.5.sp,
                lineHeight = 17.sp,
            )
        }
    }
}
