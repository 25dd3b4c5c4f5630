/*
 * The installer's parts that TizenInstaller.instalar (Instalar.kt) runs
 * through: the result, the technical log, the SDB connection with its retries, the channel that
 * learns whether the TV wants a NUL after service names, the DUID, the signed package from the
 * server, the size from `ls -l`, opening the app and the Host PC IP explanation. The system
 * property instalador.servidor, when set, points pedirWgt at another signing server (runs and
 * tests use the stand-in in stubs/).
 */
package com.velvavex.instalador

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONObject

object TizenInstaller {

    /** Resultado de una instalación. */
    sealed class Resultado {
        /** Instalada; [abrio] dice si además se abrió en el televisor. */
        data class Ok(val abrio: Boolean) : Resultado()

        /** Falló: lo que se le dice al usuario, el detalle y si conviene revisar el televisor. */
        data class Fallo(
            val mensaje: String,
            val detalle: String = "",
            val sugerirTrasFallo: Boolean = false,
        ) : Resultado()
    }

    /** Bitácora técnica de la última instalación; Resumen la muestra tras un fallo. */
    @Volatile
    var ultimaBitacora: List<String> = emptyList()

    /** ¿El TV quiere los nombres de servicio con NUL al final? Lo averigua conCanal. */
    @Volatile
    var conNul = true

    /** Carpetas temporales del TV donde se deja el paquete, en orden de prueba. */
    val RUTAS_TMP = listOf("/home/owner/share/tmp/sdk_tools/tmp", "/opt/usr/apps/tmp")

    /** La app que se abre en el TV al terminar. */
    const val APP_ID = "VelvaVexLite.App"

    /** Intentos de saludo antes de dar al TV por cerrado a este teléfono. */
    private const val SALUDOS = 3

    /** Servidor que firma el paquete para el TV y la sesión. */
    private val servidor: String
        get() = System.getProperty("instalador.servidor") ?: "https://api.velvavex.example/tizen/firmar"

    /** ¿Responde el puerto SDB del TV antes de [ms] milisegundos? */
    fun puertoAbierto(ip: String, ms: Int): Boolean = SamsungTv.puertoAbierto(ip, SamsungTv.PUERTO_SDB, ms)

    /**
     * Un SdbClient que ya saludó al TV. Un saludo cortado (el TV cierra la conexión, como hace
     * cuando este teléfono no es su Host PC IP) se reintenta; si se corta en todos los intentos,
     * SdbSaludoException. AUTH, conexión rechazada y falta de respuesta suben tal cual.
     */
    fun conectar(
        ip: String,
        timeoutMs: Int,
        bitacora: MutableList<String>,
        onProgreso: (String, Int) -> Unit,
        progresoBase: Int,
    ): SdbClient {
        for (intento in 1..SALUDOS) {
            if (intento > 1) {
                onProgreso("Reintentando la conexión ($intento de $SALUDOS)…", progresoBase)
                Thread.sleep(1000)
            }
            val cliente = SdbClient(ip, SamsungTv.PUERTO_SDB, timeoutMs, bitacora)
            try {
                cliente.connect()
                return cliente
            } catch (e: Exception) {
                cliente.close()
                val cortado = (e is SdbException && e !is SdbAuthException) ||
                    (e is IOException && e !is ConnectException && e !is SocketTimeoutException)
                if (!cortado) throw e
                bitacora.add("saludo $intento cortado: ${e.message}")
            }
        }
        throw SdbSaludoException(
            "El televisor cortó el saludo $SALUDOS veces.",
            RedLocal.miIp() ?: "la IP de este teléfono",
        )
    }

    /**
     * Conecta, averigua con un eco si el TV quiere el NUL (queda en [conNul]) y corre [bloque].
     * Devuelve su resultado y el cliente abierto, que cierra quien llama.
     */
    fun <T> conCanal(
        ip: String,
        bitacora: MutableList<String>,
        onPaso: (String, Int) -> Unit,
        bloque: (SdbClient, Boolean) -> T,
    ): Pair<T, SdbClient> {
        val cliente = conectar(ip, 15_000, bitacora, onPaso, 12)
        try {
            conNul = listOf(true, false).firstOrNull { "ok" in cliente.shell("echo ok", it) } ?: true
            bitacora.add("nombres de servicio ${if (conNul) "con" else "sin"} NUL")
            return bloque(cliente, conNul) to cliente
        } catch (e: Exception) {
            cliente.close()
            throw e
        }
    }

    /** El DUID del TV, o null si no lo da. */
    fun duidDe(cliente: SdbClient, modo: Boolean): String? =
        Regex("[A-Z0-9]{8,}").find(cliente.shell("0 getduid", modo))?.value

    /**
     * Pide al servidor el .wgt firmado para [duid] y la sesión, avisando la descarga (0..1) a
     * [onProgreso]. Una respuesta que no sea 2xx lanza ServidorException con el detalle del servidor.
     */
    fun pedirWgt(
        duid: String,
        token: String,
        userId: String,
        email: String,
        sha256: Boolean = false,
        onProgreso: (Float) -> Unit,
    ): ByteArray {
        val conexion = (URL(servidor).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 15_000
            readTimeout = 60_000
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            val pedido = JSONObject().put("duid", duid).put("accessToken", token).put("userId", userId)
                .put("email", email).put("sha256", sha256)
            conexion.outputStream.use { it.write(pedido.toString().toByteArray()) }
            val codigo = conexion.responseCode
            if (codigo !in 200..299) {
                val cuerpo = conexion.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                throw ServidorException(codigo, runCatching { JSONObject(cuerpo).getString("detalle") }.getOrDefault(cuerpo))
            }
            val total = conexion.contentLengthLong
            val wgt = ByteArrayOutputStream()
            conexion.inputStream.use { entrada ->
                val trozo = ByteArray(16 * 1024)
                while (true) {
                    val n = entrada.read(trozo)
                    if (n < 0) break
                    wgt.write(trozo, 0, n)
                    if (total > 0) onProgreso(wgt.size().toFloat() / total)
                }
            }
            return wgt.toByteArray()
        } finally {
            conexion.disconnect()
        }
    }

    /** El tamaño en bytes de la línea de un archivo en la salida de `ls -l`, o null si no la hay. */
    fun tamañoDeLs(salida: String): Long? =
        salida.lines().firstOrNull { it.startsWith("-") }
            ?.trim()?.split(Regex("\\s+"))?.getOrNull(4)?.toLongOrNull()

    /** Abre la app en el TV por un canal propio; true si el TV dice que la lanzó. */
    fun abrirEnTv(ip: String, bitacora: MutableList<String>, conNul: Boolean): Boolean =
        conectar(ip, 15_000, bitacora, { _, _ -> }, 92).use { cliente ->
            val salida = cliente.shell("0 execute $APP_ID", conNul).lowercase()
            "launched" in salida && "fail" !in salida
        }

    /** Por qué el TV no reconoce este teléfono y cómo arreglarlo. */
    fun explicarListaBlanca(miIp: String, info: SamsungTv.Info): String {
        val anotada = info.ipRegistrada?.let { "tiene anotada la dirección $it" } ?: "solo acepta la dirección anotada"
        return "El televisor $anotada en Host PC IP, pero este teléfono es $miIp. " +
            "Escribe $miIp (o 0.0.0.0) en Host PC IP del modo desarrollador, desconecta la TV " +
            "de la luz 10 segundos y vuelve a intentarlo."
    }
}
