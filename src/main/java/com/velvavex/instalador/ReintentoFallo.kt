/*
 * Packs a failure result, a flag, a coroutine scope and seven mutable states into a no-argument
 * function object, so the captured call can run later.
 */
package com.velvavex.instalador

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ReintentoFallo(
    val fallo: TizenInstaller.Resultado.Fallo, val revisarTv: Boolean,
    val intentadaEn: MutableState<String?>, val resultado: MutableState<TizenInstaller.Resultado?>, val scope: CoroutineScope,
    val pasoActual: MutableState<String>, val porcentaje: MutableState<Int>, val ipSeleccionada: MutableState<String?>,
    val tvs: MutableState<List<SamsungTv.Info>>, val miIp: MutableState<String?>,
) : () -> Any? {
    override fun invoke(): Any? {
        // Every invoke passes the captured values, in constructor order, to
        // reintentarFallo and returns its result.
        return reintentarFallo(fallo, revisarTv, intentadaEn, resultado, scope, pasoActual, porcentaje, ipSeleccionada, tvs, miIp)
    }
}

/**
 * Lo que hace el botón Reintentar de un fallo: borra el intento y vuelve a elegir el mismo
 * televisor, así el efecto de instalación corre otra vez. Con [revisarTv] (el fallo sugiere revisar
 * el televisor) antes se leen de nuevo la IP del teléfono y el televisor, así uno cuyo puerto SDB
 * se cerró vuelve a PREPARAR.
 */
fun reintentarFallo(
    fallo: TizenInstaller.Resultado.Fallo, revisarTv: Boolean,
    intentadaEn: MutableState<String?>, resultado: MutableState<TizenInstaller.Resultado?>, scope: CoroutineScope,
    pasoActual: MutableState<String>, porcentaje: MutableState<Int>, ipSeleccionada: MutableState<String?>,
    tvs: MutableState<List<SamsungTv.Info>>, miIp: MutableState<String?>,
): Any? {
    val ip = intentadaEn.value
    intentadaEn.value = null
    ipSeleccionada.value = ip
    pasoActual.value = ""
    porcentaje.value = 0
    if (!revisarTv || ip == null) {
        resultado.value = null
        return Unit
    }
    return scope.launch {
        miIp.value = RedLocal.miIp()
        SamsungTv.refrescar(ip)?.let { tv ->
            tvs.value = tvs.value.map { if (it.ip == ip) tv else it }
        }
        resultado.value = null
    }
}
