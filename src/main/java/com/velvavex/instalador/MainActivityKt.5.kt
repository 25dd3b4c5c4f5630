/*
 * Private composables that draw the rows of a step list: a numbered step, a finished item marked
 * with a check, and a waiting notice with a spinner. They share one gold and green palette and
 * hold no state. Callers stack them and choose which row to show at each moment.
 */
package com.velvavex.instalador

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Tinted backgrounds below reuse these RGB values with a low alpha byte; for example, 0x1FC9A227
 * is Oro at alpha 0x1F, about 12% opacity.
 */
private val Oro        = Color(0xFFC9A227)
private val OroLuz     = Color(0xFFE8C87A)
private val Verde      = Color(0xFF5FB98A)
@Composable
private fun Punto(n: String, texto: String) {
    // Bottom padding of 14 dp spaces stacked steps apart, and fillMaxWidth lets the text wrap
    // across the remaining width.
    Row(Modifier.fillMaxWidth().padding(bottom = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(26.dp).clip(CircleShape).background(Color(0x1FC9A227)),
            contentAlignment = Alignment.Center) {
            Text(n, color = OroLuz, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(14.dp))
        Text(texto, color = Color(0xFFDED9CF), fontSize = 14.sp, lineHeight = 20.sp)
    }
}

@Composable
private fun Hecho(texto: String) {
    // Unlike Punto, this row sets no width or padding, so the caller decides the spacing.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(22.dp).clip(CircleShape).background(Color(0x335FB98A)),
            contentAlignment = Alignment.Center) {
            Text("✓", color = Verde, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(10.dp))
        Text(texto, color = Verde, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun Esperando(texto: String) {
    // The clip comes before the background so the tint follows the rounded corners. The padding
    // comes after it so the tint also covers the padded area.
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0x12C9A227)).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No progress value is passed, so the spinner turns for as long as the row is shown.
        CircularProgressIndicator(Modifier.size(15.dp), color = Oro, strokeWidth = 2.dp)
        Spacer(Modifier.width(12.dp))
        Text(texto, color = Color(0xFFDED9CF), fontSize = 13.sp, lineHeight = 19.sp)
    }
}
