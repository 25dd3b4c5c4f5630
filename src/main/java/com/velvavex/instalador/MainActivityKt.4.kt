/*
 * Shows the outcome of an install attempt made through TizenInstaller as a centred column: a
 * tinted round badge, a headline, a detail paragraph and, only on failure, a collapsible technical
 * log. Resumen picks the success or failure layout from whether fallo is null, and ok only changes
 * the success detail text. The log is not a parameter; it is read from
 * TizenInstaller.ultimaBitacora each time the failure branch composes. The private colours at the
 * top are shared by every text in the column.
 */
package com.velvavex.instalador

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Texto = Color(0xFFF2EFE8)
private val Suave = Color(0xFF8E8B84)
private val Tenue = Color(0xFF5A5851)
private val Verde = Color(0xFF5FB98A)
private val Rojo = Color(0xFFD9615A)

/** Resumen del resultado: éxito o fallo, con su detalle. */
@Composable
private fun Resumen(fallo: TizenInstaller.Resultado.Fallo?, ok: TizenInstaller.Resultado.Ok?) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // The badge fill uses the same RGB as Verde or Rojo with a 0x22 alpha prefix in an ARGB
        // Int, so it is drawn at about 34/255, roughly 13% opacity, behind a full-strength glyph.
        Box(
            Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(Color(if (fallo == null) 0x225FB98A else 0x22D9615A)),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph and its colour use the same null test on fallo as the badge fill, so all
            // three always agree.
            Text(
                text = if (fallo == null) "✓" else "!",
                color = if (fallo == null) Verde else Rojo,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(16.dp))
        // When fallo is null the headline falls back to the fixed success text.
        Text(
            text = fallo?.mensaje ?: "¡Listo!",
            color = Texto,
            fontSize = 21.sp,
            fontFamily = FontFamily.Serif,
            textAlign = TextAlign.Center,
            lineHeight = 28.sp,
        )
        Spacer(Modifier.height(10.dp))
        // A failure detail is used only if it is non-null and not blank. Otherwise the text
        // depends only on ok?.abrio being true. A null ok, or an abrio of false or null, gives the
        // Apps menu hint instead.
        val detalle = fallo?.detalle?.takeIf { it.isNotBlank() }
            ?: if (ok?.abrio == true) {
                "ALFA TV ya se está abriendo en tu televisor."
            } else {
                "Búscala en el menú Apps de tu televisor, hasta el final de la lista. " +
                    "Puedes moverla al inicio dejando el cursor sobre ella y eligiendo «Agregar a Inicio»."
            }
        Text(
            text = detalle,
            color = Suave,
            fontSize = 13.5.sp,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp,
        )
        // Bitácora técnica, solo en caso de fallo y oculta por defecto.
        if (fallo != null) {
            // An empty log hides the toggle and the panel entirely, even on failure.
            val bitacora = TizenInstaller.ultimaBitacora
            if (bitacora.isNotEmpty()) {
                Spacer(Modifier.height(18.dp))
                // This state is remembered inside the failure branch. If fallo becomes null, the
                // state leaves composition, and a later failure starts with the log hidden again.
                var mostrarDetalles by remember { mutableStateOf(false) }
                Text(
                    text = if (mostrarDetalles) "Ocultar detalles técnicos" else "Ver detalles técnicos",
                    modifier = Modifier.clickable { mostrarDetalles = !mostrarDetalles },
                    color = Tenue,
                    fontSize = 12.sp,
                )
                // The log panel expands and collapses with AnimatedVisibility's default animations
                // each time the toggle text is clicked.
                AnimatedVisibility(visible = mostrarDetalles) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 10.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFF08080B))
                            .padding(12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Each log entry becomes its own monospace Text, in list order, inside a
                        // plain Column.
                        bitacora.forEach { linea ->
                            Text(
                                text = linea,
                                color = Suave,
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace,
                                lineHeight = 16.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}
