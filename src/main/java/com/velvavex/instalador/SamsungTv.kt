/*
 * Finds Samsung TVs on the local network and describes each one for installation. buscar sweeps
 * the addresses from RedLocal in concurrent batches. It probes port 8001 first and only then
 * fetches the /api/v2/ JSON through ficha. If no TV answers there, a second sweep checks only the
 * SDB port and builds a bare Info. ficha reads the device fields, derives the model year and
 * checks the SDB port last, while refrescar and listoParaInstalar re-probe one known address on
 * the IO dispatcher.
 */
package com.velvavex.instalador

import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Reconocimiento de TVs Samsung Smart TV en la red local.
 */
object SamsungTv {

    /** Puerto SDB, el que se usa para instalar en la TV. */
    const val PUERTO_SDB = 26101

    /** Puerto de la API de información de la TV (/api/v2/). */
    const val PUERTO_INFO = 8001

    /** Letra del código comercial y su año. */
    private val LETRA_ANIO = mapOf(
        'H' to 2014, 'J' to 2015, 'K' to 2016, 'M' to 2017,
        'N' to 2018, 'R' to 2019, 'T' to 2020,
        'A' to 2021, 'B' to 2022, 'C' to 2023, 'D' to 2024
    )

    /** Año orientativo a partir del nombre interno. Ejemplo: 18_ => 2018. */
    private fun anioDeModeloInterno(modeloInterno: String): Int? {
        // Only a two-digit prefix followed by an underscore or hyphen counts, so "18_KANTM" gives
        // 18 + 2000 = 2018, and any result outside 2010..2039 becomes null.
        val prefijo = Regex("^(\\d{2})[_-]").find(modeloInterno.trim()) ?: return null
        return prefijo.groupValues[1].toIntOrNull()?.plus(2000)?.takeIf { it in 2010..2039 }
    }

    /**
     * Año a partir de la letra del código comercial: primero la que sigue a
     * la serie y, si no, la que va justo después de las pulgadas.
     */
    private fun anioDeModeloComercial(modelo: String): Int? {
        // The long pattern reads the letter after size, series letter and two digits ("QE55Q60RAT"
        // gives 'R', so 2019). If that fails or the letter is not in the map, the short pattern
        // takes the letter right after the size ("UE43TU7000" gives 'T', so 2020).
        val limpio = modelo.trim().uppercase()
        Regex("^[A-Z]{2}\\d{2}[A-Z]\\d{2}([A-Z])").find(limpio)
            ?.groupValues?.get(1)?.get(0)?.let { LETRA_ANIO[it] }?.let { return it }
        // Códigos cortos: letra justo después de las pulgadas.
        return Regex("^[A-Z]{2}\\d{2}([A-Z])").find(limpio)
            ?.groupValues?.get(1)?.get(0)?.let { LETRA_ANIO[it] }
    }

    /** Resultado de reconocer una TV. */
    data class Info(
        val ip: String,
        val nombre: String,       // sin el prefijo "[TV] "
        val modelo: String,       // device.modelName: nombre comercial
        val modeloInterno: String,// device.model: nombre interno
        val anio: Int?,           // calculado primero con el nombre interno y, si no existe, con el código comercial
        val modoDesarrollador: Boolean?, // null si la TV no lo indica
        val ipRegistrada: String?, // IP del host configurada en el modo desarrollador, si ya estaba permitido
        val sdbAbierto: Boolean   // ¿responde ya el puerto de instalación?
    ) {
        /** Modelo (o nombre, si no hay modelo) y año. */
        val descripcion: String
            get() {
                // When modelo is blank the name is used, giving for example "QE55Q60RAT · 2019" or
                // just the name when the year is unknown.
                val base = modelo.ifBlank { nombre }
                return if (anio != null) "$base · $anio" else base
            }

        /** Modelos de 2020 en adelante, o de año desconocido. */
        val guiaModerna: Boolean
            get() = anio == null || anio >= 2020

        /** Modelos de 2018 en adelante, o de año desconocido. */
        val compatible: Boolean
            get() = anio == null || anio >= 2018
    }

    /**
     * Any connection failure or timeout yields false, and the socket is closed by use on both
     * paths.
     */
    internal fun puertoAbierto(ip: String, puerto: Int, timeoutMs: Int): Boolean =
        runCatching { Socket().use { it.connect(InetSocketAddress(ip, puerto), timeoutMs); true } }
            .getOrDefault(false)

    /**
     * "&amp;" is replaced last so that a double-escaped "&amp;quot;" ends as "&quot;" and is not
     * turned into a quote.
     */
    private fun desescapar(texto: String): String =
        texto.replace("&quot;", "\"").replace("&#34;", "\"")
            .replace("&apos;", "'").replace("&#39;", "'")
            .replace("&lt;", "<").replace("&gt;", ">")
            .replace("&nbsp;", " ").replace("&amp;", "&")

    /**
     * Consulta la API de información de la TV y devuelve su ficha, o null si
     * no responde o no es una Samsung.
     */
    fun ficha(ip: String, timeoutMs: Int = 1500): Info? {
        // Any exception in the request gives null and ficha returns null; a non-2xx status does
        // the same through the early runCatching return.
        val json = runCatching {
            val conexion = (URL("http://$ip:$PUERTO_INFO/api/v2/").openConnection() as HttpURLConnection).apply {
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                requestMethod = "GET"
                useCaches = false
            }
            try {
                if (conexion.responseCode !in 200..299) return@runCatching null
                conexion.inputStream.bufferedReader().use { it.readText() }
            } finally {
                // Disconnect runs even when reading throws, and its own failure is swallowed.
                runCatching { conexion.disconnect() }
            }
        }.getOrNull() ?: return null
        // A plain text check before parsing rejects any reply that lacks the word "Samsung"
        // anywhere.
        if (!json.contains("Samsung", ignoreCase = true)) return null

        // Invalid JSON returns null. A missing "device" object leaves every device lookup empty,
        // so texto falls back to root-level keys.
        val raiz = runCatching { JSONObject(json) }.getOrElse { return null }
        val dispositivo = raiz.optJSONObject("device") ?: JSONObject()
        // Takes the device value unless it is empty, "null" or "Unknown", then the root value
        // unless it is empty or "null", otherwise "".
        fun texto(nombre: String): String =
            dispositivo.optString(nombre, "").trim()
                .takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) && !it.equals("Unknown", ignoreCase = true) }
                ?: raiz.optString(nombre, "").trim()
                    .takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
                ?: ""

        val modeloInterno = texto("model")
        val modelo = desescapar(texto("modelName"))
        // The name falls back to description and then to a fixed label.
        val nombre = desescapar(texto("name").ifBlank { texto("description") }).ifBlank { "Samsung Smart TV" }

        val developerMode = texto("developerMode")
        // Three states: blank gives null, "1" or "true" gives true, and anything else, such as
        // "0", gives false.
        val modoDesarrollador = when {
            developerMode.isBlank() -> null
            developerMode == "1" || developerMode.equals("true", ignoreCase = true) -> true
            else -> false
        }
        // Accepts either key spelling and keeps only four dot-separated groups of 1–3 digits,
        // otherwise null.
        val developerIp = texto("developerIP").ifBlank { texto("developerIp") }
            .takeIf { it.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")) }
        val nombreLimpio = nombre.removePrefix("[TV] ").trim()
            .ifBlank { "Samsung Smart TV" }

        // The internal name wins, then the commercial code, then the display name.
        val anio = anioDeModeloInterno(modeloInterno)
            ?: anioDeModeloComercial(modelo)
            ?: anioDeModeloComercial(nombre)
        // The 600 ms SDB probe runs only after a valid Samsung reply, so other hosts are never
        // probed here.
        return Info(
            ip = ip,
            nombre = nombreLimpio,
            modelo = modelo,
            modeloInterno = modeloInterno,
            anio = anio,
            modoDesarrollador = modoDesarrollador,
            ipRegistrada = developerIp,
            sdbAbierto = puertoAbierto(ip, PUERTO_SDB, 600)
        )
    }

    /**
     * Busca TVs en la red: primero por la API de información y, si no
     * aparece ninguna, por el puerto SDB.
     * Cada TV se avisa a [onEncontrado] en cuanto termina su lote.
     */
    suspend fun buscar(onEncontrado: (Info) -> Unit = {}): List<Info> = coroutineScope {
        val hosts = RedLocal.direccionesABarrer()

        // Each batch of 48 is awaited before the next starts, which caps open sockets. The 350 ms
        // pre-check spares silent hosts the full HTTP timeout.
        val fichas = hosts.chunked(48).flatMap { lote ->
            lote.map { ip ->
                async(Dispatchers.IO) {
                    if (puertoAbierto(ip, PUERTO_INFO, 350)) ficha(ip) else null
                }
            }.awaitAll().filterNotNull()
                .onEach(onEncontrado)
        }
        if (fichas.isNotEmpty()) return@coroutineScope fichas.sortedBy { it.ip }

        // Fallback: any host with the SDB port open is taken as a TV, with developer mode and
        // sdbAbierto set true and the year unknown.
        hosts.chunked(64).flatMap { lote ->
            lote.map { ip ->
                async(Dispatchers.IO) {
                    if (puertoAbierto(ip, PUERTO_SDB, 350))
                        Info(ip, "Samsung Smart TV", "", "", null, true, null, true)
                    else null
                }
            }.awaitAll().filterNotNull()
                .onEach(onEncontrado)
        }.sortedBy { it.ip }
    }

    /** Saluda una vez al TV por SDB, para que abra el canal de instalación; los fallos se ignoran. */
    suspend fun activarSdb(ip: String) {
        withContext(Dispatchers.IO) {
            runCatching { SdbClient(ip, PUERTO_SDB, 3000).use { it.connect() } }
        }
    }

    /** Consulta de nuevo una TV concreta para actualizar su estado. */
    suspend fun refrescar(ip: String): Info? = withContext(Dispatchers.IO) {
        // Uses longer timeouts than the sweep because only one host is queried, and falls back to
        // a bare SDB-only Info.
        ficha(ip, timeoutMs = 2500) ?: run {
            if (puertoAbierto(ip, PUERTO_SDB, timeoutMs = 900))
                Info(ip, "Samsung Smart TV", "", "", null, true, null, true)
            else null
        }
    }

    /** Indica si el puerto SDB está abierto y el botón de instalación puede continuar. */
    suspend fun listoParaInstalar(ip: String): Boolean = withContext(Dispatchers.IO) {
        // Only checks reachability of the SDB port and gives no proof that the host is a TV.
        puertoAbierto(ip, PUERTO_SDB, timeoutMs = 1200)
    }
}
