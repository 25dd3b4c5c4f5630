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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Main screen: finds the TVs on the local network, waits until the chosen one is ready
// and then installs the app on it.
@Composable
fun App() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Selects between the step-by-step flow and the login card; Back/Escape and the callbacks
    // below switch it.
    var vista by remember { mutableStateOf(Vista.FLUJO) }
    var menuAbierto by remember { mutableStateOf(false) }
    var inicioListo by remember { mutableStateOf(false) }
    // Loaded once from storage; null means no account, which blocks installation at the CUENTA
    // step and stops the install effect.
    var sesion by remember { mutableStateOf(LoginSamsung.cargar(context)) }
    var tvs by remember { mutableStateOf(emptyList<SamsungTv.Info>()) }
    var ipSeleccionada by remember { mutableStateOf<String?>(null) }
    var buscando by remember { mutableStateOf(true) }
    var trabajando by remember { mutableStateOf(false) }
    // IP of the last automatic install attempt, so the install effect never retries the same TV by
    // itself; only the retry and "another" callbacks clear it.
    var intentadaEn by remember { mutableStateOf<String?>(null) }
    var pasoActual by remember { mutableStateOf("") }
    var porcentaje by remember { mutableStateOf(0) }
    var resultado by remember { mutableStateOf<TizenInstaller.Resultado?>(null) }
    var miIp by remember { mutableStateOf(RedLocal.miIp()) }

    // Uses the explicitly selected TV, or else the only TV when exactly one was found. With two
    // TVs and no selection it is null and the step becomes ELEGIR; with one TV it is that TV even
    // if nothing was chosen.
    val info = remember(tvs, ipSeleccionada) {
        tvs.find { it.ip == ipSeleccionada } ?: tvs.singleOrNull()
    }

    // Clears the list and raises buscando around discovery; onEncontrado appends each TV not
    // already present, so the list grows while the search runs.
    suspend fun buscar() {
        buscando = true
        tvs = emptyList()
        tvs += SamsungTv.descubrir(onEncontrado = { encontrado ->
            if (encontrado !in tvs) tvs += encontrado
        })
        buscando = false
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
        val res = TizenInstaller.instalar(i.ip, s, i) { paso, pct ->
            pasoActual = paso
            porcentaje = pct
        }
        trabajando = false
        resultado = res
        // A failure whose detail contains "caducó" (matched case-insensitively) deletes the stored
        // session. The FIN card still shows, and after a retry the flow stops at CUENTA.
        if (res is TizenInstaller.Resultado.Fallo && res.detalle.contains("caducó", true)) {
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
                            Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 24.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            when (vista) {
                                Vista.FLUJO -> when (paso) {
                                    Paso.INSTALANDO -> TarjetaInstalando(pasoActual, porcentaje)
                                    // FIN is chosen only when resultado is non-null. onOtra clears
                                    // the attempt state and selects the given IP, which lets both
                                    // effects run again for it.
                                    Paso.FIN -> TarjetaFin(
                                        resultado!!,
                                        onOtra = { ip ->
                                            intentadaEn = null
                                            resultado = null
                                            ipSeleccionada = ip
                                            pasoActual = ""
                                            porcentaje = 0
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
                                        onComoActivar = { vista = Vista.LOGIN },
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
                                        onAbrirCuenta = { vista = Vista.LOGIN },
                                    )

                                    Paso.ELEGIR -> ListaTvs(
                                        tvs = tvs,
                                        buscando = buscando,
                                        onElegir = {
                                            ipSeleccionada = it
                                        },
                                        onRebuscar = {
                                            scope.launch { buscar() }
                                        },
                                    )

                                    else -> TarjetaTv(
                                        tv = info!!,
                                        paso = paso,
                                        miIp = miIp,
                                        ipAntigua = ipAntigua,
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
                                        onReintentar = {
                                            intentadaEn = null
                                            resultado = null
                                            pasoActual = ""
                                            porcentaje = 0
                                        },
                                        onOtraTv = {
                                            ipSeleccionada = null
                                        },
                                    )
                                }
                                // The result of signing in becomes the session; because sesion
                                // keys the install effect, a non-null value can start installation
                                // once the flow view is back.
                                Vista.LOGIN -> TarjetaLogin(
                                    onEntrar = { usuario, clave ->
                                        sesion =
                                            LoginSamsung.entrarSamsungAccount(context, usuario, clave)
                                    },
                                    onVolver = { vista = Vista.FLUJO },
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
