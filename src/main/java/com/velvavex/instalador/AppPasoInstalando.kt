/*
 * Draws the installing step from two shared states. textoPaso gives the current step label and pct
 * the progress. Both are read during composition, so values written elsewhere redraw the screen.
 * The TV card, the label, the animated bar and a do-not-switch-off warning appear from top to
 * bottom.
 */
package com.velvavex.instalador

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class AppPasoInstalando(private val tv: SamsungTv.Info?, private val textoPaso: MutableState<String>, private val pct: MutableState<Int>) {
    @Composable
    fun ColumnScope.Content() {
        if (tv != null) {
            FichaTv(tv)
        }
        Spacer(modifier = Modifier.height(26.dp))
        // A blank or whitespace-only label falls back to a preparing text.
        Text(text = (if (textoPaso.value.isBlank()) { "Preparando…" } else { textoPaso.value }), color = Texto, fontSize = 16.sp, lineHeight = 23.sp, modifier = Modifier)
        Spacer(modifier = Modifier.height(16.dp))
        // pct is treated as 0 to 100 and scaled to a 0 to 1 fraction, so 45 becomes 0.45. The
        // animation eases from the previous fraction instead of jumping.
        val barra by animateFloatAsState(targetValue = (pct.value / 100f), label = "barra")
        // Progress bar: dark track with a fill as wide as the current percentage
        Box(modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(Color(0xFF1C1C24)), contentAlignment = Alignment.TopStart) {
            // fillMaxWidth takes that fraction of the track width, so 0.45 fills 45 percent of it.
            // The track's clip also rounds the fill's ends.
            Box(modifier = Modifier.fillMaxWidth(barra).fillMaxHeight().background(Metal))
        }
        Spacer(modifier = Modifier.height(16.dp))
        Text(text = "No apagues el televisor ni cierres esta app.", color = Tenue, fontSize = 12.5.sp, modifier = Modifier)
    }
}
