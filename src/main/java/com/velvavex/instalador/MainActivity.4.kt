/*
 * Defines a small color palette and three Compose pieces for showing status. Cargando shows a
 * spinner with a label. Centrado stacks an icon, a serif title and a muted subtitle in the middle
 * of the screen. Aviso is a warning banner tinted by the color passed to it. All three draw their
 * text in the palette colors.
 */
package com.velvavex.instalador

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Colores VelvaVex ──
val Texto = Color(0xFFF2EFE8)
/**
 * Subtitle tone used by Centrado.
 */
val Suave = Color(0xFF8E8B84)
/**
 * Accent color that tints Cargando's spinner.
 */
val Oro = Color(0xFFC9A227)

@Composable fun Cargando(t: String) {
    // Centers the spinner and label as one pair across the full width, with both aligned on a
    // common vertical center.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(16.dp), color = Oro, strokeWidth = 2.dp)
        Spacer(Modifier.width(12.dp))
        Text(t, fontSize = 14.5.sp, color = Texto)
    }
}

@Composable fun Centrado(icon: String, title: String, sub: String) {
    // Content stacks from the top below 24dp of padding. TextAlign.Center keeps wrapped title and
    // subtitle lines centered, not just the text blocks.
    Column(Modifier.fillMaxWidth().padding(top = 24.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(icon, fontSize = 38.sp)
        Spacer(Modifier.height(16.dp))
        Text(title, fontSize = 19.sp, fontFamily = FontFamily.Serif, color = Texto,
            textAlign = TextAlign.Center, lineHeight = 26.sp)
        Spacer(Modifier.height(12.dp))
        Text(sub, fontSize = 13.5.sp, color = Suave, textAlign = TextAlign.Center, lineHeight = 20.sp)
    }
}

/**
 * Fill and outline both come from one color, at 12% and 35% alpha. Passing Oro, for example, gives
 * a faint gold fill with a stronger gold edge. The clip and the border share the 10dp shape so
 * their corners match.
 */
@Composable private fun Aviso(t: String, color: Color) {
    Row(Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(10.dp))
        .background(color.copy(alpha = 0.12f))
        .border(1.dp, color.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
        .padding(14.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Alignment.Top keeps the sign beside the first line when the message wraps.
        Text("⚠", fontSize = 15.sp, color = color)
        Spacer(Modifier.width(12.dp))
        Text(t, fontSize = 13.5.sp, color = Color(0xFFEDE8DE), lineHeight = 20.sp)
    }
}
