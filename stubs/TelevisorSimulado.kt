/*
 * Sustituto para pruebas y ejecuciones locales: simula un televisor Samsung en una dirección de
 * loopback (127.x.x.x). No es un televisor real ni código de Samsung. Atiende la API de
 * información (puerto 8001, GET /api/v2/) y un servidor SDB mínimo (puerto 26101) que solo está
 * abierto con el modo desarrollador encendido. El servidor SDB entiende CNXN, OPEN shell:/sync:,
 * WRTE, OKAY y CLSE, guarda los archivos enviados por sync y ejecuta unos pocos comandos de shell,
 * entre ellos vd_appinstall, que comprueba la firma del paquete con PaqueteWgt.
 */
package com.velvavex.instalador.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** Televisor Samsung simulado en [ip] (solo loopback). */
class TelevisorSimulado(
    val ip: String,
    val nombre: String = "[TV] Sala",
    val modelName: String = "QE55Q60TAU",
    val model: String = "20_MUSEM_UHD",
    /** "Host PC IP" del televisor (developerIP): la única dirección que puede hablar SDB. */
    @Volatile var hostPcIp: String = "127.0.0.1",
    val duid: String = duidDe(ip),
    /** El televisor solo acepta paquetes firmados con SHA-256. */
    val quiereSha256: Boolean = false,
    desarrollador: Boolean = true,
) : AutoCloseable {

    private val direccion: InetAddress = direccionLoopback(ip)

    // Estado observable, protegido por `candado`.
    private val candado = Any()
    private val mapaArchivos = LinkedHashMap<String, ByteArray>()
    private val listaInstaladas = mutableListOf<String>()
    private val listaAbiertas = mutableListOf<String>()
    private val listaComandos = mutableListOf<String>()
    private val pids = AtomicInteger(4200)

    // Puertos abiertos, protegidos por `control`.
    private val control = Any()
    private var iniciado = false
    private var desarrollo = desarrollador
    private var http: HttpServer? = null
    private var sdb: ServerSocket? = null
    private val conexiones: MutableSet<Socket> = ConcurrentHashMap.newKeySet()

    /** Paquetes instalados con éxito. */
    val instaladas: List<String> get() = synchronized(candado) { listaInstaladas.toList() }

    /** Apps lanzadas con `0 execute`. */
    val abiertas: List<String> get() = synchronized(candado) { listaAbiertas.toList() }

    /** Cada comando de shell recibido, en orden. */
    val comandos: List<String> get() = synchronized(candado) { listaComandos.toList() }

    /** Encenderlo abre el puerto SDB; apagarlo lo cierra y corta las conexiones. */
    var modoDesarrollador: Boolean
        get() = synchronized(control) { desarrollo }
        set(valor) = synchronized(control) {
            desarrollo = valor
            if (iniciado) { if (valor) abrirSdb() else cerrarSdb() }
        }

    /** Abre ip:8001 y, con el modo desarrollador encendido, ip:26101. */
    fun iniciar(): TelevisorSimulado = apply {
        synchronized(control) {
            check(!iniciado) { "El televisor $ip ya está iniciado" }
            try {
                http = arrancarHttp(direccion, PUERTO_INFO, "tv-info-$ip", ::atenderInfo)
                iniciado = true
                if (desarrollo) abrirSdb()
            } catch (e: Exception) {
                close()
                throw e
            }
        }
    }

    override fun close() = synchronized(control) {
        iniciado = false
        cerrarSdb()
        http?.let { pararHttp(it) }
        http = null
    }

    // ── API de información ──────────────────────────────────────────────

    private fun atenderInfo(ex: HttpExchange) {
        if (ex.requestMethod != "GET" || ex.requestURI.path != "/api/v2/") {
            responder(ex, 404, "text/plain; charset=utf-8", "Not Found".toByteArray())
            return
        }
        val modo = if (modoDesarrollador) "1" else "0"
        val json = "{\"device\":{" +
            "\"name\":${textoJson(nombre)}," +
            "\"modelName\":${textoJson(modelName)}," +
            "\"model\":${textoJson(model)}," +
            "\"type\":\"Samsung SmartTV\"," +
            "\"developerMode\":\"$modo\"," +
            "\"developerIP\":${textoJson(hostPcIp)}}," +
            "\"name\":${textoJson(nombre)}," +
            "\"type\":\"Samsung SmartTV\"," +
            "\"version\":\"2.0.25\"," +
            "\"uri\":${textoJson("http://$ip:$PUERTO_INFO/api/v2/")}}"
        responder(ex, 200, "application/json; charset=utf-8", json.toByteArray())
    }

    // ── servidor SDB ────────────────────────────────────────────────────

    private fun abrirSdb() {
        if (sdb != null) return
        val ss = ServerSocket()
        try {
            ss.reuseAddress = true
            ss.bind(InetSocketAddress(direccion, PUERTO_SDB))
        } catch (e: IOException) {
            ss.close()
            throw e
        }
        sdb = ss
        hiloDemonio("tv-sdb-$ip") { aceptar(ss) }
    }

    private fun cerrarSdb() {
        runCatching { sdb?.close() }
        sdb = null
        conexiones.forEach { runCatching { it.close() } }
        conexiones.clear()
    }

    private fun aceptar(ss: ServerSocket) {
        while (true) {
            val s = try { ss.accept() } catch (e: IOException) { return }
            // Como el real: si el par no es la Host PC IP, se corta sin contestar.
            val permitido = hostPcIp
            if (permitido != "0.0.0.0" && s.inetAddress.hostAddress != permitido) {
                runCatching { s.close() }
                continue
            }
            conexiones.add(s)
            if (ss.isClosed) { runCatching { s.close() }; conexiones.remove(s); return }
            hiloDemonio("tv-sdb-$ip-${s.port}") {
                try {
                    ConexionSdb(s).atender()
                } catch (_: IOException) {
                    // el cliente se fue o cerramos nosotros
                } finally {
                    conexiones.remove(s)
                    runCatching { s.close() }
                }
            }
        }
    }

    private class Trama(val comando: Int, val arg0: Int, val arg1: Int, val datos: ByteArray)

    /** Un canal abierto; `remoto` es nuestro id, `local` el del cliente. */
    private class Canal(val remoto: Int, val local: Int, val esSync: Boolean) {
        /** Qué hacer cuando llegue el OKAY del cliente a nuestro WRTE. */
        var alConfirmar: (() -> Unit)? = null
        var ruta: String? = null
        val contenido = ByteArrayOutputStream()
    }

    /** Una conexión SDB; la atiende un solo hilo, así que no hace falta sincronizar. */
    private inner class ConexionSdb(socket: Socket) {
        private val entrada = DataInputStream(BufferedInputStream(socket.getInputStream()))
        private val salida = BufferedOutputStream(socket.getOutputStream())
        private val canales = HashMap<Int, Canal>()
        private var siguienteId = 1

        fun atender() {
            while (true) {
                val t = leer() ?: return   // fin, o trama inválida: se cierra
                val canal = canales[t.arg1]?.takeIf { it.local == t.arg0 }
                when (t.comando) {
                    // The reply banner is always the bare "device::" with no properties. The reply
                    // also ignores the client's version and maximum data size. An ADB device lists
                    // its properties after the two colons.
                    CNXN -> enviar(CNXN, VERSION, MAX_DATOS, "device::\u0000".toByteArray())
                    OPEN -> abrir(t.arg0, String(t.datos, Charsets.UTF_8).trimEnd('\u0000'))
                    OKAY -> canal?.alConfirmar?.let { canal.alConfirmar = null; it() }
                    // WRTE on a shell channel, or on a channel this connection does not know, is
                    // dropped without a reply. ADB, whose framing this server follows, answers
                    // each WRTE with OKAY, so a client that writes to a shell channel and waits
                    // for that OKAY gets nothing back here.
                    WRTE -> if (canal != null && canal.esSync) registrosSync(canal, t.datos)
                    CLSE -> if (canal != null) {
                        canales.remove(canal.remoto)
                        enviar(CLSE, canal.remoto, canal.local)
                    }
                    AUTH -> Unit   // este televisor no pide autenticación
                    else -> Unit
                }
            }
        }

        private fun abrir(local: Int, servicio: String) {
            when {
                servicio.startsWith("shell:") -> {
                    val r = siguienteId++
                    enviar(OKAY, r, local)
                    val texto = ejecutar(servicio.removePrefix("shell:"))
                    if (texto.isEmpty()) {
                        enviar(CLSE, r, local)
                        return
                    }
                    // Tras el OKAY del cliente a la salida, cerramos; su CLSE posterior se ignora.
                    val canal = Canal(r, local, esSync = false)
                    canal.alConfirmar = { canales.remove(r); enviar(CLSE, r, local) }
                    canales[r] = canal
                    enviar(WRTE, r, local, texto.toByteArray())
                }
                servicio.startsWith("sync:") -> {
                    val r = siguienteId++
                    canales[r] = Canal(r, local, esSync = true)
                    enviar(OKAY, r, local)
                }
                else -> enviar(CLSE, 0, local)
            }
        }

        /** Cada WRTE lleva registros sync: 4 letras + entero LE + datos (SEND y DATA). */
        private fun registrosSync(canal: Canal, datos: ByteArray) {
            enviar(OKAY, canal.remoto, canal.local)
            val bb = ByteBuffer.wrap(datos).order(ByteOrder.LITTLE_ENDIAN)
            while (bb.remaining() > 0) {
                if (bb.remaining() < 8) return fallo(canal, "registro sync incompleto")
                val id = ByteArray(4).also { bb.get(it) }.toString(Charsets.US_ASCII)
                val valor = bb.int
                val lleva = id == "SEND" || id == "DATA"
                if (lleva && valor !in 0..bb.remaining()) return fallo(canal, "registro $id incompleto")
                val cuerpo = if (lleva) ByteArray(valor).also { bb.get(it) } else ByteArray(0)
                // Only the SEND, DATA and DONE records are handled, and any other record gets
                // FAIL. The ADB sync service also serves STAT, LIST, RECV and QUIT. The value
                // carried by DONE, which ADB uses as the file's modification time, is read and
                // then ignored.
                when (id) {
                    "SEND" -> {
                        // "ruta,modo"; el modo no nos importa.
                        val ruta = cuerpo.toString(Charsets.UTF_8).substringBeforeLast(',')
                        if (ruta.isEmpty()) return fallo(canal, "ruta vacía")
                        canal.ruta = ruta
                        canal.contenido.reset()
                    }
                    "DATA" -> {
                        if (canal.ruta == null) return fallo(canal, "DATA sin SEND")
                        canal.contenido.write(cuerpo)
                    }
                    "DONE" -> {
                        val ruta = canal.ruta ?: return fallo(canal, "DONE sin SEND")
                        synchronized(candado) { mapaArchivos[ruta] = canal.contenido.toByteArray() }
                        canal.ruta = null
                        canal.contenido.reset()
                        canal.alConfirmar = {}
                        enviar(WRTE, canal.remoto, canal.local, registro("OKAY", 0))
                    }
                    else -> return fallo(canal, "registro desconocido: $id")
                }
            }
        }

        private fun fallo(canal: Canal, mensaje: String) {
            val texto = mensaje.toByteArray()
            canal.ruta = null
            canal.contenido.reset()
            canal.alConfirmar = {}
            enviar(WRTE, canal.remoto, canal.local, registro("FAIL", texto.size) + texto)
        }

        /** Lee una trama; null si la conexión terminó o la trama no es válida. */
        private fun leer(): Trama? {
            val cabecera = ByteArray(24)
            try { entrada.readFully(cabecera) } catch (e: EOFException) { return null }
            val bb = ByteBuffer.wrap(cabecera).order(ByteOrder.LITTLE_ENDIAN)
            val comando = bb.int
            val arg0 = bb.int
            val arg1 = bb.int
            val largo = bb.int
            val suma = bb.int
            val magia = bb.int
            if (magia != comando.inv() || largo !in 0..TOPE_DATOS) return null
            val datos = ByteArray(largo)
            try { entrada.readFully(datos) } catch (e: EOFException) { return null }
            if (sumaDe(datos) != suma) return null
            return Trama(comando, arg0, arg1, datos)
        }

        private fun enviar(comando: Int, arg0: Int, arg1: Int, datos: ByteArray = ByteArray(0)) {
            val cabecera = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(comando).putInt(arg0).putInt(arg1)
                .putInt(datos.size).putInt(sumaDe(datos)).putInt(comando.inv())
                .array()
            salida.write(cabecera)
            salida.write(datos)
            salida.flush()
        }
    }

    // ── shell ───────────────────────────────────────────────────────────

    private fun ejecutar(comando: String): String {
        synchronized(candado) { listaComandos.add(comando) }
        val limpio = comando.trim()
        val p = limpio.split(Regex("\\s+"))
        // There is no shell behind this. Only the few command shapes matched below give output,
        // and everything else gets the "not found" line. Those shapes include a wrong argument
        // count, such as `ls` without `-l`, or `mkdir` without `-p`. A real shell would run these
        // commands.
        return when {
            // The rest of the line is returned literally, with no variable expansion and no quote
            // removal. A real shell's echo does both.
            p[0] == "echo" -> limpio.removePrefix("echo").trimStart() + "\n"
            p == listOf("0", "getduid") -> "$duid\n"
            // Nothing is created, so a later `ls -l` of that directory still reports that it does
            // not exist.
            p[0] == "mkdir" && p.size == 3 && p[1] == "-p" -> ""
            p[0] == "ls" && p.size == 3 && p[1] == "-l" -> listar(p[2])
            p.size == 4 && p[0] == "0" && p[1] == "vd_appinstall" -> instalar(p[2], p[3])
            p.size == 3 && p[0] == "0" && p[1] == "execute" -> lanzar(p[2])
            else -> "sh: ${p[0]}: not found\n"
        }
    }

    /**
     * Only exact paths of files received through sync are found. A directory is never listed. The
     * mode, owner and date in the reply are always the same, and only the size comes from the
     * stored bytes.
     */
    private fun listar(ruta: String): String {
        val tam = synchronized(candado) { mapaArchivos[ruta]?.size }
            ?: return "ls: $ruta: No such file or directory\n"
        return "-rw-r--r--    1 owner    users      $tam Jan  1 00:00 $ruta\n"
    }

    private fun instalar(paquete: String, ruta: String): String {
        val p = "app_id[$paquete]"
        val salida = StringBuilder("$p install start\n")
        val wgt = synchronized(candado) { mapaArchivos[ruta] }
            ?: return salida.append("$p install failed[4, -2], reason: file not found\n").toString()
        salida.append("$p installing[5]\n")
        val algoritmo = PaqueteWgt.verificar(wgt, duid)
        when {
            algoritmo == null -> salida.append(
                "$p install failed[118012, -12], reason: the package is not signed for this device\n"
            )
            algoritmo == "SHA-1" && quiereSha256 -> salida.append(
                "$p install failed[118, -12], reason: Check certificate error :<Invalid certificate chain>\n"
            )
            else -> {
                synchronized(candado) { if (paquete !in listaInstaladas) listaInstaladas.add(paquete) }
                salida.append("$p installing[100]\n$p install completed\n")
            }
        }
        return salida.toString()
    }

    private fun lanzar(app: String): String {
        val instalada = synchronized(candado) {
            listaInstaladas.any { app.startsWith("$it.") && app.length > it.length + 1 }
                .also { if (it) listaAbiertas.add(app) }
        }
        return if (instalada) "app_id[$app] successfully launched pid = ${pids.incrementAndGet()} with debug 0\n"
        else "app_id[$app] launch failed\n"
    }

    companion object {
        const val PUERTO_INFO = 8001
        const val PUERTO_SDB = 26101

        private const val CNXN = 0x4E584E43
        private const val AUTH = 0x48545541
        private const val OPEN = 0x4E45504F
        private const val OKAY = 0x59414B4F
        private const val CLSE = 0x45534C43
        private const val WRTE = 0x45545257
        private const val VERSION = 0x01000000
        private const val MAX_DATOS = 256 * 1024
        private const val TOPE_DATOS = 256 * 1024

        /** DUID estable derivado de la IP: 14 caracteres en mayúsculas. */
        private fun duidDe(ip: String): String =
            "V" + MessageDigest.getInstance("SHA-256").digest("tv:$ip".toByteArray())
                .joinToString("") { "%02X".format(it) }.take(13)

        private fun sumaDe(datos: ByteArray): Int = datos.sumOf { it.toInt() and 0xFF }

        private fun registro(id: String, valor: Int): ByteArray =
            ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .put(id.toByteArray(Charsets.US_ASCII)).putInt(valor).array()
    }
}

// ── utilidades compartidas por los sustitutos ───────────────────────────

/** Solo se aceptan direcciones IPv4 de loopback (127.0.0.0/8), escritas como número. */
internal fun direccionLoopback(ip: String): InetAddress {
    require(ip.matches(Regex("^127(\\.\\d{1,3}){3}$"))) { "Solo direcciones 127.x.x.x: $ip" }
    val direccion = InetAddress.getByName(ip)   // literal: no consulta DNS
    require(direccion is Inet4Address && direccion.isLoopbackAddress) { "No es loopback: $ip" }
    return direccion
}

internal fun hiloDemonio(nombre: String, cuerpo: () -> Unit): Thread =
    Thread(cuerpo, nombre).apply { isDaemon = true; start() }

/** HttpServer con un pool de hilos demonio; cualquier excepción se contesta con 500. */
internal fun arrancarHttp(
    direccion: InetAddress,
    puerto: Int,
    nombre: String,
    manejador: (HttpExchange) -> Unit,
): HttpServer {
    val servidor = HttpServer.create(InetSocketAddress(direccion, puerto), 0)
    val cuenta = AtomicInteger()
    servidor.executor = Executors.newCachedThreadPool { r ->
        Thread(r, "$nombre-${cuenta.incrementAndGet()}").apply { isDaemon = true }
    }
    servidor.createContext("/") { ex ->
        try {
            manejador(ex)
        } catch (e: Exception) {
            runCatching { responder(ex, 500, "text/plain; charset=utf-8", "Error interno".toByteArray()) }
        } finally {
            ex.close()
        }
    }
    servidor.start()
    return servidor
}

internal fun pararHttp(servidor: HttpServer) {
    servidor.stop(0)
    (servidor.executor as? ExecutorService)?.shutdownNow()
}

internal fun responder(ex: HttpExchange, codigo: Int, tipo: String, cuerpo: ByteArray) {
    ex.responseHeaders.set("Content-Type", tipo)
    ex.sendResponseHeaders(codigo, if (cuerpo.isEmpty()) -1 else cuerpo.size.toLong())
    if (cuerpo.isNotEmpty()) ex.responseBody.use { it.write(cuerpo) }
}

/** Cadena JSON entre comillas, con escapes. */
internal fun textoJson(s: String): String = buildString {
    append('"')
    for (c in s) when {
        c == '"' -> append("\\\"")
        c == '\\' -> append("\\\\")
        c == '\n' -> append("\\n")
        c == '\r' -> append("\\r")
        c == '\t' -> append("\\t")
        c < ' ' || c == '\u2028' || c == '\u2029' -> append("\\u%04x".format(c.code))
        else -> append(c)
    }
    append('"')
}
