/*
 * Defines the app's dark colour palette and a shared Compose screen layout that wraps each
 * screen's content. Marco stacks a header, a weighted scrollable body and a footer inside a
 * full-screen column on the Fondo background. The caller passes the body as a ColumnScope lambda,
 * plus optional button labels and their handlers. The step total is fixed at three, both in the
 * header label and in the progress bar.
 */
package com.velvavex.instalador

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val Fondo = Color(0xFF0A0A0C)
/**
 * Colour of the progress segments that are not yet reached; only used inside this layout.
 */
private val Linea2 = Color(0xFF23232B)
val Texto = Color(0xFFF2EFE8)
val Tenue = Color(0xFF5A5851)
val Oro = Color(0xFFC9A227)

// Screen frame: optional title with step indicator, a scrollable content slot and
// up to two wide buttons above the support line.
@Composable
fun Marco(
    titulo: String,
    paso: Int? = null,
    textoPrimario: String? = null,
    onPrimario: (() -> Unit)? = null,
    textoSecundario: String? = null,
    onSecundario: (() -> Unit)? = null,
    contenido: @Composable ColumnScope.() -> Unit
) {
    Column(Modifier.fillMaxSize().background(Fondo)) {
        // A blank or whitespace-only title hides the whole header, including the step label and
        // progress bar, even when paso is set.
        if (titulo.isNotBlank()) {
            Column(Modifier.fillMaxWidth().padding(20.dp, 18.dp, 20.dp, 6.dp)) {
                if (paso != null) {
                    Text("PASO $paso DE 3", color = Oro, fontSize = 10.5.sp, letterSpacing = 2.sp)
                    Spacer(Modifier.height(6.dp))
                }
                Text(titulo, color = Texto, fontSize = 22.sp, fontFamily = FontFamily.Serif)
            }
            if (paso != null) {
                // One segment per step, highlighted up to the current one
                Row(
                    Modifier.fillMaxWidth().padding(20.dp, 14.dp, 20.dp, 0.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    // For example, paso = 2 fills segments 0 and 1 with Oro and leaves segment 2
                    // dark. A paso of 0 or below leaves all three dark, and any value above 3
                    // fills all three.
                    for (i in 0 until 3) {
                        Box(
                            Modifier.weight(1f).height(3.dp).clip(RoundedCornerShape(2.dp))
                                .background(if (i < paso) Oro else Linea2)
                        )
                    }
                }
            }
        }
        // weight(1f) gives the body whatever height the header and footer leave, so long content
        // scrolls here while the buttons stay pinned at the bottom. Scroll comes before padding,
        // so the padding scrolls along with the content.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 18.dp)
        ) {
            contenido()
        }
        Column(Modifier.fillMaxWidth().padding(20.dp, 6.dp, 20.dp, 16.dp)) {
            // A button is drawn only when both its label and its handler are non-null; if either
            // is missing, that button is skipped.
            if (textoPrimario != null && onPrimario != null) {
                BotonAncho(textoPrimario, onClick = onPrimario)
            }
            if (textoSecundario != null && onSecundario != null) {
                // This spacer belongs to the secondary button, so it still appears when no primary
                // button is drawn.
                Spacer(Modifier.height(10.dp))
                BotonAncho(textoSecundario, true, onSecundario)
            }
            Spacer(Modifier.height(10.dp))
            Text(
                "¿PROBLEMAS?   soporte.example",
                Modifier.fillMaxWidth(),
                color = Tenue,
                fontSize = 10.sp,
                letterSpacing = 1.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
