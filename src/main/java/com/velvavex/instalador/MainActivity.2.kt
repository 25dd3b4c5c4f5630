/*
 * Holds the installer screen's state as remembered Compose state and drives the TV search from a
 * coroutine scope tied to the composition. reiniciarFlujo clears the previous result and error,
 * then launches buscar, which toggles buscando around the scan.
 */
package com.velvavex.instalador

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch

@Composable
fun App() {
    val scope = rememberCoroutineScope()

    // remember keeps these values across recompositions, but they reset when App leaves the
    // composition.
    var vista by remember { mutableStateOf(Vista.GUIA) }
    var guiaCompleta by remember { mutableStateOf(false) }
    var vinculando by remember { mutableStateOf(false) }
    var sesion by remember { mutableStateOf<SesionSamsung?>(null) }
    var tvs by remember { mutableStateOf<List<SamsungTv.Info>>(emptyList()) }
    var ipManual by remember { mutableStateOf("") }
    var buscando by remember { mutableStateOf(false) }
    var instalando by remember { mutableStateOf(false) }
    var mensaje by remember { mutableStateOf("") }
    var progreso by remember { mutableStateOf(0) }
    var resultado by remember { mutableStateOf<TizenInstaller.Resultado?>(null) }
    var errorInstalacion by remember { mutableStateOf<String?>(null) }
    var detalle by remember { mutableStateOf("") }

    // Busca las TV de la red; si la búsqueda falla, la lista queda vacía.
    suspend fun buscar() {
        buscando = true
        // Because runCatching turns a failed scan into an empty list, the next line always runs
        // and buscando is reset.
        tvs = runCatching { TizenInstaller.buscarTVs() }.getOrDefault(emptyList())
        buscando = false
    }

    fun verGuia(completa: Boolean = false) {
        // Omitting completa resets guiaCompleta to false rather than keeping its previous value.
        guiaCompleta = completa
        vista = Vista.GUIA
    }

    // Descarta el resultado y el error anteriores y vuelve a buscar TVs.
    fun reiniciarFlujo() {
        resultado = null
        errorInstalacion = null
        // buscar suspends, so it runs in a coroutine launched from this non-suspending function.
        scope.launch { buscar() }
    }
}
