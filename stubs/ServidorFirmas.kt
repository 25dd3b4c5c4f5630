/*
 * Sustituto para pruebas y ejecuciones locales del servidor de firmas (el backend del fabricante
 * de la app). No es el servidor real. Escucha en 127.0.0.1 y atiende POST /firmar: comprueba la
 * sesión emitida por PaginaCuenta (Cuentas) y devuelve un .wgt de PaqueteWgt firmado para el DUID
 * pedido, con SHA-1 o SHA-256.
 */
package com.velvavex.instalador.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.util.concurrent.ConcurrentHashMap

/** Servidor de firmas simulado en 127.0.0.1:[puerto]. */
class ServidorFirmas(private val puerto: Int) : AutoCloseable {

    /** DUID que "Samsung" rechaza: reciben 502. */
    val duidsRechazados: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private var servidor: HttpServer? = null

    fun iniciar(): ServidorFirmas = apply {
        synchronized(this) {
            check(servidor == null) { "El servidor de firmas ya está iniciado" }
            servidor = arrancarHttp(direccionLoopback("127.0.0.1"), puerto, "firmas-$puerto", ::atender)
        }
    }

    override fun close() = synchronized(this) {
        servidor?.let { pararHttp(it) }
        servidor = null
    }

    private fun atender(ex: HttpExchange) {
        if (ex.requestURI.path != "/firmar") return contestarError(ex, 404, "No existe")
        if (ex.requestMethod != "POST") return contestarError(ex, 405, "Solo POST")
        val cuerpo = ex.requestBody.readNBytes(64 * 1024).toString(Charsets.UTF_8)
        val duid = campo(cuerpo, "duid")
        val token = campo(cuerpo, "accessToken")
        val usuario = campo(cuerpo, "userId")
        val sha256 = Regex("\"sha256\"\\s*:\\s*(true|false)").find(cuerpo)?.groupValues?.get(1) == "true"
        when {
            token == null || usuario == null || !Cuentas.valida(token, usuario) ->
                contestarError(ex, 401, "Sesión desconocida o caducada")
            duid.isNullOrBlank() -> contestarError(ex, 400, "Falta el DUID del televisor")
            duid in duidsRechazados ->
                contestarError(ex, 502, "Samsung rechazó el televisor $duid: el DUID no está registrado")
            !duid.matches(Regex("^[A-Za-z0-9._-]{1,64}$")) -> contestarError(ex, 400, "DUID no válido")
            else -> responder(ex, 200, "application/octet-stream", PaqueteWgt.firmar(duid, sha256))
        }
    }

    private fun contestarError(ex: HttpExchange, codigo: Int, detalle: String) =
        responder(ex, codigo, "application/json; charset=utf-8", "{\"detalle\":${textoJson(detalle)}}".toByteArray())

    /** Valor de texto de [clave] en un JSON plano, ya sin escapes; null si falta o está mal. */
    private fun campo(json: String, clave: String): String? = runCatching {
        val m = Regex("\"${Regex.escape(clave)}\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(json)
            ?: return null
        val crudo = m.groupValues[1]
        buildString {
            var i = 0
            while (i < crudo.length) {
                val c = crudo[i++]
                if (c != '\\') { append(c); continue }
                when (val e = crudo[i++]) {
                    'n' -> append('\n'); 't' -> append('\t'); 'r' -> append('\r')
                    'b' -> append('\b'); 'f' -> append('\u000C')
                    'u' -> { append(crudo.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                    else -> append(e)   // \" \\ \/
                }
            }
        }
    }.getOrNull()
}
