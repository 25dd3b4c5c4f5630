/*
 * Shows a full-screen, step-by-step guide for preparing a television, choosing one of two step
 * lists by model year. A header shows the step count and a close button, two pills switch between
 * the lists, a segmented bar marks progress, a horizontal pager draws each step through
 * PaginaGuia, and a bottom row moves back or forward. Every control reads or drives the same pager
 * state. onListo is the only way out, fired by Cerrar, the system back gesture or the last step's
 * button.
 */
package com.velvavex.instalador

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

private val Fondo = Color(0xFF0A0A0C)
private val Texto = Color(0xFFF2EFE8)
private val Oro = Color(0xFFC9A227)
private val Linea2 = Color(0xFF23232B)

/* ───────────────────────────────── GUÍA PASO A PASO ─────────────────────────────────
   Arriba se elige la guía según el año del modelo; abajo se avanza o retrocede por los pasos. */

@Composable
internal fun PantallaGuia(ip: String, moderna: Boolean, irAlPasoIp: Boolean, onListo: () -> Unit) {
    // Seeded from moderna only on first composition, because remember keeps the state; a later
    // change to the moderna argument does not switch the list.
    var esModerna by remember { mutableStateOf(moderna) }
    val pasos = if (esModerna) GUIA_MODERNA else GUIA_VIEJA
    // Paso cuyo texto lleva el marcador de la IP
    val pasoIp = pasos.indexOfFirst { it.texto.contains("##IP##") }.coerceAtLeast(0)
    // initialPage is used only when the pager state is first created. The page-count lambda reads
    // pasos.size, so the count follows whichever list is selected.
    val pagerState = rememberPagerState(initialPage = if (irAlPasoIp) pasoIp else 0) { pasos.size }
    val scope = rememberCoroutineScope()

    // The back gesture closes the whole guide rather than going back one page.
    BackHandler { onListo() }

    Column(Modifier.fillMaxSize().background(Fondo)) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // currentPage is zero-based, so the first page reads PASO 1 DE n.
                Text(
                    "PASO ${pagerState.currentPage + 1} DE ${pasos.size}",
                    color = Oro,
                    fontSize = 11.sp,
                    letterSpacing = 2.sp,
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    "Prepara el televisor",
                    color = Texto,
                    fontSize = 18.sp,
                    fontFamily = FontFamily.Serif,
                )
            }
            BotonGris("Cerrar", onListo)
        }

        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Pastilla("Modelos de 2020 en adelante", esModerna, Modifier.weight(1f)) {
                esModerna = true
                // The old page index belongs to the other list, so switching lists always restarts
                // at page 0.
                scope.launch { pagerState.scrollToPage(0) }
            }
            Pastilla("Modelos de 2018 y 2019", !esModerna, Modifier.weight(1f)) {
                esModerna = false
                scope.launch { pagerState.scrollToPage(0) }
            }
        }

        // Barra de progreso: un segmento por paso
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Segments up to and including the current page are gold. For example, on page index 2
            // of 5, segments 0 to 2 are gold and 3 and 4 stay grey.
            for (i in pasos.indices) {
                Box(
                    Modifier
                        .weight(1f)
                        .height(3.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(if (i <= pagerState.currentPage) Oro else Linea2)
                )
            }
        }

        HorizontalPager(pagerState, Modifier.weight(1f)) { pagina ->
            PaginaGuia(pasos, ip, pagina)
        }

        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back button exists only after the first page, so the pager is never asked for
            // page -1.
            if (pagerState.currentPage > 0) {
                Box(Modifier.weight(1f)) {
                    BotonAncho("Atr\u00e1s", true) {
                        scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) }
                    }
                }
            }
            // With both buttons shown, each takes half the row; on the first page the forward
            // button takes the full width alone.
            Box(Modifier.weight(if (pagerState.currentPage > 0) 1f else 2f)) {
                // On the last page the forward button becomes Ya lo hice and calls onListo instead
                // of scrolling, so no scroll ever targets a page past pasos.size - 1.
                if (pagerState.currentPage < pasos.size - 1) {
                    BotonAncho("Siguiente") {
                        scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
                    }
                } else {
                    BotonAncho("Ya lo hice") { onListo() }
                }
            }
        }
    }
}
