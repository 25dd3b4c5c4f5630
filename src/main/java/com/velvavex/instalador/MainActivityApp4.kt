/*
 * The failure card's retry, which MainActivityAppLambda5 packs with the failure, a flag, the scope
 * and seven of App's states.
 */
package com.velvavex.instalador

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Lo que hace el botón Reintentar de un fallo (MainActivityAppLambda5 lo empaqueta con App). */
object MainActivityApp4 {
    /**
     * Clears the attempt and selects the same TV again, so the install effect runs once more.
     * When flag is set (the failure suggests checking the TV) the phone's address and the TV are
     * read again first, so a TV whose SDB port closed goes back to PREPARAR.
     */
    @Suppress("UNCHECKED_CAST")
    fun lambda5(
        fallo: TizenInstaller.Resultado.Fallo, flag: Boolean,
        intentadaEn: MutableState<Any?>, resultado: MutableState<Any?>, scope: CoroutineScope,
        pasoActual: MutableState<Any?>, porcentaje: MutableState<Any?>, ipSeleccionada: MutableState<Any?>,
        tvs: MutableState<Any?>, miIp: MutableState<Any?>,
    ): Any? {
        val ip = intentadaEn.value as String?
        intentadaEn.value = null
        ipSeleccionada.value = ip
        pasoActual.value = ""
        porcentaje.value = 0
        if (!flag || ip == null) {
            resultado.value = null
            return Unit
        }
        return scope.launch {
            miIp.value = RedLocal.miIp()
            SamsungTv.refrescar(ip)?.let { tv ->
                tvs.value = (tvs.value as List<SamsungTv.Info>).map { if (it.ip == ip) tv else it }
            }
            resultado.value = null
        }
    }
}
