/*
 * The cards that App shows for each step of the flow: each is Marco (title, "PASO n DE 3" and up to
 * two buttons) around the piece that already draws that step.
 */
package com.velvavex.instalador

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Passes an empty title and skips the step number, so the intro is the one card with no title.
 */
@Composable
internal fun TarjetaIntro(onBuscar: () -> Unit, onComoActivar: () -> Unit) = Marco(
    "",
    textoPrimario = "Buscar mi televisor",
    onPrimario = onBuscar,
    textoSecundario = "¿Cómo se activa el modo desarrollador?",
    onSecundario = onComoActivar,
) {
    Logo()
    Spacer(Modifier.height(24.dp))
    Text(
        "Instala la app en tu televisor Samsung en tres pasos: preparamos el televisor, entras con tu cuenta Samsung y lo instalamos.",
        color = Suave, fontSize = 14.sp, lineHeight = 21.sp, textAlign = TextAlign.Center,
    )
}

/**
 * Leaves the step number at Marco's default, and Reintentar is the only button.
 */
@Composable
internal fun TarjetaSinRed(onReintentar: () -> Unit) = Marco("Sin WiFi", textoPrimario = "Reintentar", onPrimario = onReintentar) {
    Centrado("📶", "Este teléfono no está en una red WiFi", "Conéctalo a la misma red WiFi que el televisor y vuelve a intentarlo.")
}

/**
 * Passes no button texts or callbacks, so this card offers nothing to press while the sweep runs.
 */
@Composable
internal fun TarjetaBuscando() = Marco("Buscando tu televisor", 1) {
    Cargando("Buscando televisores en tu red…")
}

/**
 * Shares its title and step 1 with TarjetaBuscando, and adds "Buscar de nuevo" as the primary
 * button.
 */
@Composable
internal fun TarjetaSinTv(onReintentar: () -> Unit) = Marco("Buscando tu televisor", 1, "Buscar de nuevo", onReintentar) {
    Centrado("📺", "No encontramos ningún televisor", "Revisa que el televisor esté encendido y en la misma red WiFi que este teléfono.")
}

/** La lista de televisores encontrados; al tocar uno, su IP queda en [elegida]. */
@Composable
internal fun ListaTvs(
    tvs: List<SamsungTv.Info>,
    buscando: Boolean,
    elegida: MutableState<String?>,
    onRebuscar: () -> Unit,
) = Marco("Elige tu televisor", 1, "Buscar de nuevo", onRebuscar) {
    // Calls the two-argument ListaTvs overload, not this function, because the parameter counts
    // differ.
    ListaTvs(tvs, elegida)
    // The spinner sits below the list only while buscando is true, so televisions already found
    // stay visible while the search goes on.
    if (buscando) Cargando("Buscando más televisores…")
}

/** El televisor elegido: la parada si no es compatible, o los pasos para prepararlo. */
@Composable
internal fun TarjetaTv(
    tv: SamsungTv.Info,
    paso: Paso,
    miIp: MutableState<String?>,
    ipAntigua: String?,
    guiaCompleta: MutableState<Boolean>,
    vista: MutableState<Vista>,
    onPrepararTv: () -> Unit,
    onOtraTv: () -> Unit,
) = if (paso == Paso.NO_COMPATIBLE) {
    // The NO_COMPATIBLE stop has no step number, and its only button leads to another television.
    Marco("Tu televisor", textoPrimario = "Elegir otro televisor", onPrimario = onOtraTv) { TvNoCompatible(tv) }
} else {
    // Every other step gets step 1, with "Preparar" as the primary button and "Elegir otro
    // televisor" as the secondary one.
    Marco("Prepara tu televisor", 1, "Preparar el televisor", onPrepararTv, "Elegir otro televisor", onOtraTv) {
        // Content is called with the AppPasoIp instance as its receiver.
        with(AppPasoIp(tv, ipAntigua, miIp, guiaCompleta, vista)) { Content() }
    }
}

/**
 * Step 2 has a single button, which hands control to onAbrirCuenta.
 */
@Composable
internal fun TarjetaCuenta(tv: SamsungTv.Info?, onAbrirCuenta: () -> Unit) =
    Marco("Tu cuenta Samsung", 2, "Iniciar sesión en Samsung", onAbrirCuenta) {
        with(AppPasoListo(tv)) { Content() }
    }

/**
 * Step 3 passes no buttons, so this card offers nothing to press while the install runs.
 */
@Composable
internal fun TarjetaInstalando(tv: SamsungTv.Info?, pasoActual: MutableState<String>, porcentaje: MutableState<Int>) =
    Marco("Instalando la app", 3) {
        with(AppPasoInstalando(tv, pasoActual, porcentaje)) { Content() }
    }

/** El resultado: tras un éxito, otro televisor; tras un fallo, el reintento; y salir. */
@Composable
internal fun TarjetaFin(
    resultado: TizenInstaller.Resultado,
    onOtra: (String?) -> Unit,
    onReintentar: (TizenInstaller.Resultado.Fallo) -> Unit,
    onSalir: () -> Unit,
) {
    // fallo is non-null only for a Fallo, and every branch below depends on it, so an Ok counts as
    // success.
    val fallo = resultado as? TizenInstaller.Resultado.Fallo
    // The title, the primary label and the primary action all switch on fallo; success calls
    // onOtra with null. Salir is always the secondary button.
    Marco(
        if (fallo == null) "Instalación terminada" else "No se pudo instalar",
        textoPrimario = if (fallo == null) "Instalar en otro televisor" else "Reintentar",
        onPrimario = { if (fallo == null) onOtra(null) else onReintentar(fallo) },
        textoSecundario = "Salir",
        onSecundario = onSalir,
    ) {
        // Since Resultado has only Ok and Fallo, exactly one of these two arguments is non-null.
        with(AppPasoResumen(fallo, resultado as? TizenInstaller.Resultado.Ok)) { Content() }
    }
}
