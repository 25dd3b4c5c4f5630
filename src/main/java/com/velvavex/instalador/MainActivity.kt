/*
 * Guides the user through installing an app on a Samsung TV from one composable that owns all the
 * screen state. Discovery fills the TV list, one effect polls the chosen TV until its SDB port
 * opens, and another starts the installer once per IP when a session exists. The visible step is
 * derived on each recomposition from those states in a fixed priority order. Both the left card
 * and the right-hand diagram render from that step. Back/Escape keys close the menu or move
 * between the flow and login views.
 */
package com.velvavex.instalador

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** La app: una sola pantalla, App. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { App() }
    }
}

// Main screen: finds the TVs on the local network, waits until the chosen one is ready
// and then installs the app on it.
@Composable
fun App() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps these values across recompositions, but they reset when App leaves the
    // composition.
    // Selects between the step-by-step flow, the guide and the login card; Back/Escape and the
    // callbacks below switch it. The states that other pieces take whole are kept as objects too.
    val vistaEstado = remember { mutableStateOf(Vista.FLUJO) }
    var vista by vistaEstado
    // Whether the guide opens at the Host PC IP step; verGuia sets it.
    val guiaCompleta = remember { mutableStateOf(false) }
    var menuAbierto by remember { mutableStateOf(false) }
    var inicioListo by remember { mutableStateOf(false) }
    // Loaded once from storage; null means no account, which blocks installation at the CUENTA
    // step and stops the install effect.
    var sesion by remember { mutableStateOf(LoginSamsung.cargar(context)) }
    val tvsEstado = remember { mutableStateOf(emptyList<SamsungTv.Info>()) }
    var tvs by tvsEstado
    val ipSeleccionadaEstado = remember { mutableStateOf<String?>(null) }
    var ipSeleccionada by ipSeleccionadaEstado
    val buscandoEstado = remember { mutableStateOf(true) }
    val buscando by buscandoEstado
    var trabajando by remember { mutableStateOf(false) }
    // IP of the last automatic install attempt, so the install effect never retries the same TV by
    // itself; only the retry and "another" callbacks clear it.
    val intentadaEnEstado = remember { mutableStateOf<String?>(null) }
    var intentadaEn by intentadaEnEstado
    val pasoActualEstado = remember { mutableStateOf("") }
    var pasoActual by pasoActualEstado
    val porcentajeEstado = remember { mutableStateOf(0) }
    var porcentaje by porcentajeEstado
    val resultadoEstado = remember { mutableStateOf<TizenInstaller.Resultado?>(null) }
    var resultado by resultadoEstado
    val miIpEstado = remember { mutableStateOf(RedLocal.miIp()) }
    var miIp by miIpEstado

    // Uses the explicitly selected TV, or else the only TV when exactly one was found. With two
    // TVs and no selection it is null and the step becomes ELEGIR; with one TV it is that TV even
    // if nothing was chosen.
    val info = remember(tvs, ipSeleccionada) {
        tvs.find { it.ip == ipSeleccionada } ?: tvs.singleOrNull()
    }

    suspend fun buscar() {
        com.velvavex.instalador.buscar(buscandoEstado, tvsEstado)
    }

    // Starts discovery on first composition, while the intro card is still showing, because paso
    // tests inicioListo before buscando.
    LaunchedEffect(Unit) { buscar() }

    // Polls the chosen TV every 3 s until its SDB port is open.
    LaunchedEffect(info?.ip, trabajando, resultado) {
        // Keyed on the chosen IP, trabajando and resultado, so polling restarts on a new selection
        // and stops during an install or once a result exists.
        val ip = info?.ip ?: return@LaunchedEffect
        if (trabajando || resultado != null) return@LaunchedEffect
        while (true) {
            delay(3000)
            // Re-reading the phone's IP each round lets a dropped network switch the screen to
            // SIN_RED.
            miIp = RedLocal.miIp()
            // A refresh that throws or returns null is ignored and retried on the next round.
            val refrescada = runCatching { SamsungTv.refrescar(ip) }.getOrNull()
            if (refrescada != null) {
                // The entry with the same IP is replaced only when the refreshed value differs,
                // which updates info and so feeds the install effect.
                if (refrescada !in tvs) tvs = tvs.map { if (it.ip == ip) refrescada else it }
                // Polling ends once the port is open; the install effect, keyed on
                // info?.sdbAbierto, takes over from there.
                if (refrescada.sdbAbierto) return@LaunchedEffect
            }
        }
    }

    // Reads trabajando and intentadaEn without having them as keys, so only a change of port
    // state, IP, session or result re-evaluates it.
    LaunchedEffect(info?.sdbAbierto, info?.ip, sesion, resultado) {
        val i = info ?: return@LaunchedEffect
        val s = sesion ?: return@LaunchedEffect
        if (!i.sdbAbierto || trabajando || resultado != null) return@LaunchedEffect
        // Incompatible TVs are never installed to. intentadaEn is set before installing, so a
        // recomposition during the run cannot start a second attempt on this IP.
        if (!i.compatible || intentadaEn == i.ip) return@LaunchedEffect
        intentadaEn = i.ip
        trabajando = true
        porcentaje = 0
        pasoActual = "Conectando con el televisor…"
        // Each progress callback replaces the step text and percentage that TarjetaInstalando
        // shows.
        val res = TizenInstaller.instalar(i.ip, i, s) { paso, pct ->
            pasoActual = paso
            porcentaje = pct
        }
        trabajando = false
        resultado = res
        // A failure whose message contains "caducó" (matched case-insensitively) deletes the stored
        // session. The FIN card still shows, and after a retry the flow stops at CUENTA.
        if (res is TizenInstaller.Resultado.Fallo && res.mensaje.contains("caducó", true)) {
            LoginSamsung.borrar(context)
            sesion = null
        }
    }

    // First match wins. A result beats everything, and an install in progress beats the intro. One
    // compatible TV with an open port and a session yields INSTALANDO even before the effect sets
    // trabajando.
    val paso = when {
        resultado != null -> Paso.FIN
        trabajando -> Paso.INSTALANDO
        !inicioListo -> Paso.INICIO
        miIp == null -> Paso.SIN_RED
        buscando && tvs.isEmpty() -> Paso.BUSCANDO
        tvs.isEmpty() -> Paso.SIN_TV
        info == null -> Paso.ELEGIR
        !info.compatible -> Paso.NO_COMPATIBLE
        !info.sdbAbierto -> Paso.PREPARAR
        sesion == null -> Paso.CUENTA
        else -> Paso.INSTALANDO
    }
    val ipAntigua = info?.ipRegistrada?.takeIf { it != "0.0.0.0" && miIp != null && it != miIp }

    MaterialTheme {
        Box(
            Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Azul, AzulOscuro))),
        ) {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                val ancho = this.maxWidth
                // Breakpoints scale with width. For example, 800 dp gives 56 dp side padding, 30
                // dp vertical padding and a 64 dp bar.
                val padH = when {
                    ancho >= 1120.dp -> 104.dp
                    ancho >= 900.dp -> 72.dp
                    ancho >= 760.dp -> 56.dp
                    ancho >= 560.dp -> 40.dp
                    else -> 24.dp
                }
                val padV = when {
                    ancho >= 900.dp -> 36.dp
                    ancho >= 620.dp -> 30.dp
                    else -> 24.dp
                }
                val alturaBarra = when {
                    ancho >= 900.dp -> 72.dp
                    ancho >= 620.dp -> 64.dp
                    else -> 56.dp
                }
                Column(
                    Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
                        .padding(horizontal = padH, vertical = padV),
                ) {
                    // The third argument is null without a session, otherwise true only in the
                    // flow view.
                    BarraApp(
                        alturaBarra,
                        menuAbierto,
                        sesion?.let { vista == Vista.FLUJO },
                        onToggleMenu = { menuAbierto = !menuAbierto },
                        onCerrarSesion = {
                            LoginSamsung.borrar(context)
                            sesion = null
                            vista = Vista.FLUJO
                        },
                    )

                    // Only KeyDown is handled. Back first closes an open menu, then takes login
                    // back to the flow. In the flow view it returns false, so the event passes on
                    // to outer handlers.
                    Row(
                        Modifier.weight(1f).onKeyEvent { evento ->
                            if (evento.type != KeyEventType.KeyDown) return@onKeyEvent false
                            when (evento.key) {
                                Key.Back, Key.Escape -> when {
                                    menuAbierto -> {
                                        menuAbierto = false
                                        true
                                    }
                                    vista == Vista.FLUJO -> false
                                    vista == Vista.LOGIN -> {
                                        vista = Vista.FLUJO
                                        true
                                    }
                                    else -> {
                                        vista = Vista.LOGIN
                                        true
                                    }
                                }
                                else -> false
                            }
                        },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(if (ancho >= 900.dp) 72.dp else 48.dp),
                    ) {
                        Box(
                            Modifier.weight(1f).fillMaxSize().padding(horizontal = 32.dp, vertical = 24.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            when (vista) {
                                Vista.FLUJO -> when (paso) {
                                    Paso.INSTALANDO -> TarjetaInstalando(info, pasoActualEstado, porcentajeEstado)
                                    // FIN is chosen only when resultado is non-null. onOtra clears
                                    // the attempt state and selects the given IP, which lets both
                                    // effects run again for it.
                                    // A failure's retry runs through ReintentoFallo instead.
                                    Paso.FIN -> TarjetaFin(
                                        resultado!!,
                                        onOtra = { ip ->
                                            intentadaEn = null
                                            resultado = null
                                            ipSeleccionada = ip
                                            pasoActual = ""
                                            porcentaje = 0
                                        },
                                        onReintentar = { fallo ->
                                            ReintentoFallo(
                                                fallo, fallo.sugerirTrasFallo, intentadaEnEstado, resultadoEstado, scope,
                                                pasoActualEstado, porcentajeEstado, ipSeleccionadaEstado, tvsEstado, miIpEstado,
                                            ).invoke()
                                        },
                                        onSalir = { (context as Activity).finish() },
                                    )
                                    // Marks the intro as done and runs a fresh search, replacing
                                    // the results of the initial discovery.
                                    Paso.INICIO -> TarjetaIntro(
                                        onBuscar = {
                                            inicioListo = true
                                            scope.launch { buscar() }
                                        },
                                        onComoActivar = { verGuia(guiaCompleta, vistaEstado) },
                                    )

                                    // Only re-reads the phone's IP; a non-null value moves paso
                                    // past SIN_RED on the next recomposition.
                                    Paso.SIN_RED -> TarjetaSinRed(
                                        onReintentar = {
                                            miIp = RedLocal.miIp()
                                        },
                                    )

                                    Paso.BUSCANDO -> TarjetaBuscando()
                                    Paso.SIN_TV -> TarjetaSinTv(onReintentar = {
                                            scope.launch { buscar() }
                                        })

                                    Paso.CUENTA -> TarjetaCuenta(
                                        info,
                                        onAbrirCuenta = { vista = Vista.LOGIN },
                                    )

                                    Paso.ELEGIR -> ListaTvs(
                                        tvs = tvs,
                                        buscando = buscando,
                                        elegida = ipSeleccionadaEstado,
                                        onRebuscar = {
                                            scope.launch { buscar() }
                                        },
                                    )

                                    else -> TarjetaTv(
                                        tv = info!!,
                                        paso = paso,
                                        miIp = miIpEstado,
                                        ipAntigua = ipAntigua,
                                        guiaCompleta = guiaCompleta,
                                        vista = vistaEstado,
                                        onPrepararTv = {
                                            scope.launch {
                                                // Enables SDB, then re-reads the TV and swaps it
                                                // into the list by IP; if the TV has since left the
                                                // list, the refreshed value is dropped.
                                                SamsungTv.activarSdb(info.ip)
                                                SamsungTv.refrescar(info.ip)?.let { actualizada ->
                                                    val i = tvs.indexOfFirst { it.ip == actualizada.ip }
                                                    if (i >= 0) tvs = tvs.toMutableList().apply { set(i, actualizada) }
                                                }
                                            }
                                        },
                                        onOtraTv = {
                                            ipSeleccionada = null
                                        },
                                    )
                                }
                                Vista.GUIA -> PantallaGuia(
                                    miIp ?: "—",
                                    info?.guiaModerna ?: true,
                                    guiaCompleta.value,
                                    onListo = { vista = Vista.FLUJO },
                                )
                                // The result of signing in becomes the session; because sesion
                                // keys the install effect, a non-null value can start installation
                                // once the flow view is back.
                                Vista.LOGIN -> PantallaLogin(
                                    onSesion = {
                                        sesion = it
                                        vista = Vista.FLUJO
                                    },
                                    onCancelar = { vista = Vista.FLUJO },
                                )
                            }
                        }

                        // The separator and the flow diagram appear only from 760 dp wide; below
                        // that, the card fills the whole row.
                        if (ancho >= 760.dp) {
                            Box(
                                Modifier.fillMaxHeight().width(1.dp)
                                    .background(Color.White.copy(alpha = 0.16f)),
                            )
                            LienzoFlujo(
                                paso = paso,
                                miIp = miIp,
                                modifier = Modifier.weight(0.92f).fillMaxHeight(),
                            )
                        }
                    }
                }
            }
        }
    }
}

// Clears the list and raises buscando around discovery; onEncontrado appends each TV not
// already present, so the list grows while the search runs.
// At the end the list holds each TV once.
suspend fun buscar(buscandoEstado: MutableState<Boolean>, tvsEstado: MutableState<List<SamsungTv.Info>>) {
    var buscando by buscandoEstado
    var tvs by tvsEstado
    buscando = true
    tvs = emptyList()
    val encontradas = SamsungTv.buscar(onEncontrado = { encontrado ->
        if (encontrado !in tvs) tvs += encontrado
    })
    tvs += encontradas.filter { it !in tvs }
    buscando = false
}

// Opens the guide; completa opens it at the Host PC IP step.
fun verGuia(guiaCompletaEstado: MutableState<Boolean>, vistaEstado: MutableState<Vista>, completa: Boolean = false) {
    var guiaCompleta by guiaCompletaEstado
    var vista by vistaEstado
    // Omitting completa resets guiaCompleta to false rather than keeping its previous value.
    guiaCompleta = completa
    vista = Vista.GUIA
}

/** App's background, behind the cards. */
private val Azul = Color(0xFF101826)
private val AzulOscuro = Color(0xFF05080E)

/*
 * Defines the app's dark colour palette and a shared Compose screen layout that wraps each
 * screen's content. Marco stacks a header, a weighted scrollable body and a footer inside a
 * full-screen column on the Fondo background. The caller passes the body as a ColumnScope lambda,
 * plus optional button labels and their handlers. The step total is fixed at three, both in the
 * header label and in the progress bar.
 */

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

/*
 * Defines a small color palette and three Compose pieces for showing status. Cargando shows a
 * spinner with a label. Centrado stacks an icon, a serif title and a muted subtitle in the middle
 * of the screen. Aviso is a warning banner tinted by the color passed to it. All three draw their
 * text in the palette colors.
 */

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
@Composable internal fun Aviso(t: String, color: Color) {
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

/*
 * Builds the reusable pieces of a dark Compose screen: a clickable row that shows one
 * SamsungTv.Info, plus a wide button and a small grey button, all coloured from the private
 * palette here. Each piece takes its action as an onClick lambda and holds no state, so the caller
 * decides what a tap does.
 */
// ── Paleta ──────────────────────────────────────────────────────────────────
private val Carta2 = Color(0xFF17171E)
private val Hondo = Color(0xFF0E0E13)
/**
 * The alpha byte 0x24 makes this colour about 14% opaque, so the row border shows only as a faint
 * tint over the dark fill.
 */
private val Linea = Color(0x24C9A227)
/**
 * Colour of the progress segments that are not yet reached, and of the separators.
 */
private val Linea2 = Color(0xFF23232B)
private val OroLuz = Color(0xFFE8C87A)

@Composable
internal fun FilaTv(info: SamsungTv.Info, onClick: () -> Unit) {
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
internal fun BotonAncho(texto: String, secundario: Boolean = false, onClick: () -> Unit) {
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
internal fun BotonGris(texto: String, onClick: () -> Unit) {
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

/*
 * Shared visual pieces for an installer's screens: a colour palette and three composables that
 * draw with it. Pastilla renders a tappable pill label whose fill, border, text colour and weight
 * all switch together on one flag. RecuadroIp shows an IP string prominently inside a bordered box
 * with fixed guidance text and an optional link. Logo stacks the app image over a subtitle. They
 * are stateless: every value comes from parameters or resources.
 */

/** Etiqueta en forma de pastilla; en oro cuando está destacada. */
@Composable
internal fun Pastilla(texto: String, destacada: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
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
