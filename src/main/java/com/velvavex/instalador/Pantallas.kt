/*
 * Holds the installer's shared dark palette, a gold gradient brush, and two ordered step lists for
 * switching a TV into developer mode with the host PC IP entered. The internal colors and Metal
 * are visible to other files in the module. The private values and both guides stay within this
 * file.
 */
package com.velvavex.instalador

import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.launch

// ── Colores VelvaVex ──
internal val Fondo = Color(0xFF0A0A0C)
private val Carta2 = Color(0xFF17171E)
private val Hondo = Color(0xFF0E0E13)
/**
 * Same RGB as Oro but with alpha 0x24 (36 of 255, about 14% opacity), so lines drawn with it show
 * as a faint gold tint over the dark background.
 */
private val Linea = Color(0x24C9A227)
private val Linea2 = Color(0xFF23232B)
internal val Texto = Color(0xFFF2EFE8)
internal val Suave = Color(0xFF8E8B84)
internal val Tenue = Color(0xFF5A5851)

internal val Oro = Color(0xFFC9A227)
private val OroLuz = Color(0xFFE8C87A)
private val Verde = Color(0xFF5FB98A)
internal val Rojo = Color(0xFFD9615A)
/**
 * The stops run from light gold through Oro to a darker gold. With no start or end given, Compose
 * spreads the gradient diagonally from the top-left of the drawn area toward the bottom-right.
 */
internal val Metal = Brush.linearGradient(
    listOf(OroLuz, Oro, Color(0xFF8F6E1B)),
)

/*
 * Tinted backgrounds below reuse these RGB values with a low alpha byte; for example, 0x1FC9A227
 * is Oro at alpha 0x1F, about 12% opacity.
 */

/**
 * Ten steps, each paired with a screenshot drawable, and list order is step order. Texts wrap
 * emphasized words in double asterisks and keep the literal ##IP## token where the address goes.
 */
private val GUIA_MODERNA = listOf(
    PasoGuia("Prendemos la TV y conectamos el celular a la **misma red WiFi** de la TV.", R.drawable.paso_01),
    PasoGuia("Nos dirigimos a **Apps**, la marcada en el recuadro blanco.", R.drawable.paso_02),
    PasoGuia("Nos vamos hasta abajo de Apps, a la opción **Ajustes de la App**, y damos clic ahí.", R.drawable.paso_03),
    PasoGuia("Nos abrirá esta ventana.", R.drawable.paso_04),
    PasoGuia("Con nuestro control damos clic al botón del **engrane y 123**.", R.drawable.paso_05),
    PasoGuia("Nos abrirá este menú de ajustes: nos dirigimos al botón de los números **123**.", R.drawable.paso_06),
    PasoGuia("Escribimos **12345** y damos clic en **Completado**.", R.drawable.paso_07),
    PasoGuia("Nos abrirá el menú de desarrollador: damos clic en **On**.", R.drawable.paso_08),
    PasoGuia("Nos movemos a **HOST PC IP** y escribimos ##IP##. Por cada recuadro hay que abrir el teclado numérico. Al terminar damos clic en **Aceptar**.", R.drawable.paso_09),
    PasoGuia("Saldrá esta ventana avisando que hay que reiniciar: damos clic en **Cerrar** y **desconectamos la TV de la luz 10 segundos**.", R.drawable.paso_10),
)

/**
 * Nine text-only steps. Unlike GUIA_MODERNA, every image argument here is null.
 */
private val GUIA_VIEJA = listOf(
    PasoGuia("Pulsa el botón **Home** del control.", null),
    PasoGuia("Entra a **Apps**.", null),
    PasoGuia("Ya en la pantalla de Apps, deja el cursor sobre **cualquier aplicación**.", null),
    PasoGuia("Marca con el control el código **1 2 3 4 5**.", null),
    PasoGuia("Debería aparecer la ventana **Developer Mode**.", null),
    PasoGuia("Activa **Developer Mode**.", null),
    PasoGuia("En **Host PC IP** escribe ##IP##.", null),
    PasoGuia("Selecciona **OK**.", null),
    PasoGuia("**Reinicia la TV**: desconéctala de la luz 10 segundos y vuelve a encenderla.", null),
)

/*
 * Shows a full-screen, step-by-step guide for preparing a television, choosing one of two step
 * lists by model year. A header shows the step count and a close button, two pills switch between
 * the lists, a segmented bar marks progress, a horizontal pager draws each step through
 * PaginaGuia, and a bottom row moves back or forward. Every control reads or drives the same pager
 * state. onListo is the only way out, fired by Cerrar, the system back gesture or the last step's
 * button.
 */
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
                    BotonAncho("Atrás", true) {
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

/*
 * Renders a Compose card for a SamsungTv.Info with a gold header label, the TV name in serif, and
 * a monospace detail line built only from the fields that are present. The color constants set the
 * card's palette. Texto, Suave and Oro are internal, so other files in the module can use them.
 */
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

/*
 * Shows the outcome of an install attempt made through TizenInstaller as a centred column: a
 * tinted round badge, a headline, a detail paragraph and, only on failure, a collapsible technical
 * log. Resumen picks the success or failure layout from whether fallo is null, and ok only changes
 * the success detail text. The log is not a parameter; it is read from
 * TizenInstaller.ultimaBitacora each time the failure branch composes. The private colours at the
 * top are shared by every text in the column.
 */
/** Resumen del resultado: éxito o fallo, con su detalle. */
@Composable
internal fun Resumen(fallo: TizenInstaller.Resultado.Fallo?, ok: TizenInstaller.Resultado.Ok?) {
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

/*
 * Private composables that draw the rows of a step list: a numbered step, a finished item marked
 * with a check, and a waiting notice with a spinner. They share one gold and green palette and
 * hold no state. Callers stack them and choose which row to show at each moment.
 */
@Composable
internal fun Punto(n: String, texto: String) {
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
internal fun Hecho(texto: String) {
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
internal fun Esperando(texto: String) {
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

/*
 * Defines the screen colours, a helper that turns text marked with double asterisks into semibold
 * spans, and a full-screen account login screen that hosts a WebView. The login screen keeps an
 * optional error message in remembered state. The WebView's setup callback writes to that state,
 * and the message is then shown above the page. The system back action and the Cancel button both
 * end in onCancelar.
 */

/** Convierte **marcas** a negrita. */
@Composable
fun conNegritas(s: String): AnnotatedString {
    // Scans the input for the next opening marker, then its closing marker, and appends plain and
    // bold pieces in order until no markers remain.
    val b = AnnotatedString.Builder()
    var resto = s
    while (true) {
        val i = resto.indexOf("**")
        if (i < 0) { b.append(resto); break }
        b.append(resto.substring(0, i))
        val j = resto.indexOf("**", i + 2)
        // An unmatched marker is kept as literal text. For example, "x **y" yields "x " followed
        // by a plain "**y".
        if (j < 0) { b.append(resto.substring(i)); break }
        b.withStyle(SpanStyle(color = Texto, fontWeight = FontWeight.SemiBold)) {
            append(resto.substring(i + 2, j))
        }
        // Continues after the closing marker. For example, "a **b** c" yields "a ", a bold "b",
        // then " c".
        resto = resto.substring(j + 2)
    }
    return b.toAnnotatedString()
}

// ─── Login Samsung ────────────────────────────────────────────────────────────
//
// Pantalla completa con el WebView del login de la cuenta Samsung; los errores
// que informa el login se muestran encima del WebView.

@Composable
fun PantallaLogin(onSesion: (SesionSamsung) -> Unit, onCancelar: () -> Unit) {
    // Stays null until the login reports an error, so the red message is composed only after a
    // failure.
    var error by remember { mutableStateOf<String?>(null) }
    // Routes the system back action to the same cancel path as the button.
    BackHandler { onCancelar() }

    Column(Modifier.fillMaxSize().background(Fondo)) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight makes the title take the free width, which pushes the button to the right
            // edge.
            Text("Cuenta Samsung", color = Texto, fontFamily = FontFamily.Serif, fontSize = 18.sp, modifier = Modifier.weight(1f))
            BotonGris("Cancelar", onCancelar)
        }

        error?.let { Text(it, color = Rojo, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }

        // The factory runs once when the view is created, so the WebView is configured only once;
        // later error updates recompose the Column but reuse the same WebView.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                WebView(ctx).also { wv ->
                    LoginSamsung.configurar(wv, onSesion) { error = it }
                }
            },
        )
    }
}
