/*
 * Implements a small TCP frame protocol for talking to the TV. connect() must run first: it opens
 * the socket, exchanges CNXN frames and sets maxData. After that, shell() and push() each open
 * their own channel with an OPEN frame and a new local id, then read the replies through
 * receive(). Every outgoing frame is built by send() and every incoming one is checked by
 * receive(). push() wraps the sync records SEND, DATA and DONE in WRTE frames through pushWrite(),
 * which waits for an OKAY after each record. A log capped at 80 lines records every frame unless
 * silencioso is set.
 */
package com.velvavex.instalador

import android.util.Log
import java.io.DataInputStream
import java.io.EOFException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Cliente mínimo del protocolo SDB del TV, por TCP.
 *
 * ── el protocolo ────────────────────────────────────────────────────────
 * Es **little-endian** y va por TCP puro (sin framing extra).
 * Cada trama lleva una cabecera de 24 bytes:
 *
 *   offset  tamaño  campo
 *        0       4  command      ASCII little-endian (CNXN, OPEN, OKAY…)
 *        4       4  arg0         campo según el comando
 *        8       4  arg1         campo según el comando
 *       12       4  payload_len  bytes de dato que siguen
 *       16       4  checksum     suma de bytes del payload
 *       20       4  magic        command ^ 0xFFFFFFFF
 *
 * Solo implementamos lo que necesitamos: `CNXN`, `OPEN shell`,
 * `OPEN sync` (SEND/DATA/DONE), salida en vivo y `CLSE`.
 */
class SdbClient(
    private val host: String,
    private val port: Int = SamsungTv.PUERTO_SDB,
    private val timeoutMs: Int = 15_000,
    /**
     * Lista donde anotar la bitácora. Si se pasa, `bitacora` es esta MISMA
     * lista, así las líneas se ven al instante.
     */
    private val registro: MutableList<String>? = null,
) : AutoCloseable {

    /**
     * Only connect() sets these. Calling shell() or push() before it fails on an uninitialised
     * lateinit property; close() swallows that failure through runCatching.
     */
    private lateinit var input: DataInputStream
    private lateinit var output: OutputStream
    private lateinit var socket: Socket

    /**
     * Starts at 4096. After the handshake it holds the TV's arg1 if that lies in 1..4096,
     * otherwise it stays 4096. push() derives its chunk size from it.
     */
    private var maxData: Int = CNXN_MAXDATA        // se renegocia en el CNXN

    /**
     * Each shell() or push() call takes the next id, starting at 1. The TV echoes it in arg1 so
     * replies can be matched to their channel.
     */
    private var nextLocalId = 1

    /** Últimas 80 líneas de la bitácora del cliente. */
    val bitacora = registro ?: mutableListOf<String>()

    /**
     * Nothing is logged while silencioso is true. Otherwise the line is appended under the list's
     * lock and the oldest entry is dropped past 80, so a caller's shared list is trimmed too.
     */
    private fun anota(t: String) {
        // En silencio mientras bombea el envío.
        if (silencioso) return
        synchronized(bitacora) { bitacora.add(t); if (bitacora.size > 80) bitacora.removeAt(0) }
        Log.d("velvavex-sdb", t)
    }

    /**
     * Unknown command codes are shown as eight hex digits.
     */
    private fun nombreCmd(c: Int): String = when (c) {
        CMD_CNXN -> "CNXN"; CMD_AUTH -> "AUTH"; CMD_OPEN -> "OPEN"
        CMD_OKAY -> "OKAY"; CMD_WRTE -> "WRTE"; CMD_CLSE -> "CLSE"
        else -> "0x%08x".format(c)
    }

    /** Abre la conexión TCP y saluda. Lanza si el TV cierra la conexión o pide autenticación. */
    fun connect() {
        // soTimeout also governs every later receive(), so a silent TV makes reads throw
        // SocketTimeoutException after timeoutMs.
        socket = Socket().apply {
            tcpNoDelay = true
            soTimeout = timeoutMs
        }
        socket.connect(InetSocketAddress(host, port), timeoutMs)
        // Con búfer, cada `receive()` lee la cabecera de 24 bytes del búfer
        // local en vez de ir a la red cada vez.
        input = DataInputStream(socket.getInputStream().buffered())
        output = socket.getOutputStream()
        anota("TCP abierto con $host:$port")

        // arg1 = tamaño máximo de trama que ofrecemos.
        send(CMD_CNXN, VERSION, CNXN_MAXDATA, "host::\u0000".toByteArray())
        // Frames other than CNXN and AUTH are skipped. If the stream ends before CNXN, the
        // EOFException becomes an SdbException carrying setup advice.
        while (true) {
            val m = try {
                receive()
            } catch (e: EOFException) {
                // El TV cerró sin contestar el saludo.
                throw SdbException(
                    "El televisor cerró la conexión durante el saludo. " +
                    "Revisa que en Host PC IP esté la IP de este teléfono y que hayas " +
                    "desconectado la TV de la luz 10 segundos."
                )
            }
            when (m.command) {
                CMD_CNXN -> {
                    val s = String(m.payload).trim('\u0000')
                    // If the TV offers 262144, maxData stays 4096. If it offers 2048, maxData
                    // becomes 2048. An offer of 0 or a negative value falls back to 4096.
                    maxData = m.arg1.takeIf { it in 1..CNXN_MAXDATA } ?: CNXN_MAXDATA
                    anota("el TV respondió CNXN: $s")
                    anota("tamaño de trama pactado: $maxData (él ofrecía ${m.arg1})")
                    return
                }
                CMD_AUTH -> throw SdbAuthException(
                    "El televisor pidió autenticación. Casi siempre significa que la IP de este " +
                    "teléfono no está puesta en Host PC IP."
                )
                else -> Unit  // se ignoran otras tramas hasta el CNXN
            }
        }
    }

    /**
     * Any exception from close, including an uninitialised socket, is discarded.
     */
    override fun close() {
        runCatching { socket.close() }
    }

    /**
     * Abre un canal `shell:<command>` y devuelve su salida. Termina cuando el
     * TV cierra el canal (`CLSE`) o vence el timeout de lectura.
     */
    fun shell(command: String, conNul: Boolean = true, onLine: ((String) -> Unit)? = null): String {
        val localId = nextLocalId++
        val estilo = if (conNul) "+NUL" else "sin NUL"
        anota("abriendo canal: 'shell:$command' $estilo")
        // With conNul the service name ends in a NUL byte, like the CNXN payload; without it the
        // bytes are sent bare.
        val destino = if (conNul) "shell:$command\u0000" else "shell:$command"
        send(CMD_OPEN, localId, 0, destino.toByteArray())

        val out = StringBuilder()
        var remoteId = 0
        // The loop ends on a CLSE for this channel or on any read timeout. Either way the text
        // gathered so far is returned, so a timeout looks like normal completion.
        while (true) {
            val m = try {
                receive()
            } catch (e: SocketTimeoutException) {
                break
            } catch (e: EOFException) {
                throw SdbEofException("El televisor cerró la conexión al abrir el canal 'shell:$command'.")
            }
            when (m.command) {
                CMD_OKAY -> remoteId = m.arg0
                // Each WRTE for localId is appended and answered with OKAY so the TV sends the
                // next piece. WRTE frames for other channels get no reply. onLine receives raw
                // chunks, which need not end at line breaks.
                CMD_WRTE -> if (m.arg1 == localId) {
                    remoteId = m.arg0
                    val pedazo = String(m.payload)
                    out.append(pedazo)
                    onLine?.invoke(pedazo)
                    send(CMD_OKAY, localId, remoteId, ByteArray(0))
                }
                // A CLSE with arg1 of 0 also ends this channel. Our own CLSE is sent before
                // leaving.
                CMD_CLSE -> if (m.arg1 == localId || m.arg1 == 0) {
                    send(CMD_CLSE, localId, remoteId, ByteArray(0))
                    break
                }
            }
        }
        return out.toString()
    }

    /** Sube un arreglo de bytes al TV mediante el servicio `sync` (comando `SEND`). */
    fun push(bytes: ByteArray, remotePath: String, mode: Int = 33188, onProgress: ((Float) -> Unit)? = null) {
        val localId = nextLocalId++
        send(CMD_OPEN, localId, 0, "sync:\u0000".toByteArray())
        var remoteId = 0
        // Waits for the OKAY that names localId; its arg0 becomes remoteId. Any CLSE aborts, while
        // timeouts and EOF reach the caller.
        while (remoteId == 0) {
            val m = receive()
            when {
                m.command == CMD_OKAY && m.arg1 == localId -> remoteId = m.arg0
                m.command == CMD_CLSE -> throw SdbException("El TV rechazó el servicio sync")
            }
        }

        // SEND lleva "ruta,modo" tras la cabecera sync.
        val head = "$remotePath,$mode"
        // The SEND record is a 4-byte id, then the little-endian length of "path,mode", then that
        // text.
        pushWrite(localId, remoteId, syncHeader("SEND", head.toByteArray().size) + head.toByteArray())

        // Cada DATA lleva 8 bytes de cabecera sync; el trozo cabe en una trama.
        val chunkSize = maxOf(1024, maxData - 8)
        val total = (bytes.size + chunkSize - 1) / chunkSize
        anota("enviando ${bytes.size / 1024} KB en $total tramas de $chunkSize B")

        // Sin bitácora durante el bombeo, salvo una línea cada 25 %.
        var pct = 25
        var enviado = 0
        val t0 = System.currentTimeMillis()
        silencioso = true
        try {
            while (enviado < bytes.size) {
                val n = minOf(chunkSize, bytes.size - enviado)
                pushWrite(localId, remoteId, syncHeader("DATA", n) + bytes.copyOfRange(enviado, enviado + n))
                enviado += n
                onProgress?.invoke(enviado.toFloat() / bytes.size)
                // The percentage is computed in Long so that size * 100 cannot overflow Int.
                // silencioso is lowered only around this one log line.
                if (enviado.toLong() * 100 / bytes.size >= pct) {
                    silencioso = false
                    val seg = (System.currentTimeMillis() - t0) / 1000.0
                    anota("envío $pct% (${enviado / 1024} KB en ${"%.1f".format(seg)}s)")
                    silencioso = true
                    pct += 25
                }
            }
        } finally { silencioso = false }
        val seg = (System.currentTimeMillis() - t0) / 1000.0
        anota("enviadas $total tramas, ${enviado / 1024} KB en ${"%.1f".format(seg)}s")

        // La confirmación puede tardar o no llegar; se espera con un timeout corto.
        pushWrite(localId, remoteId, syncHeader("DONE", (System.currentTimeMillis() / 1000).toInt()))
        // DONE carries the current Unix time in seconds as its value. The read timeout is then cut
        // to 8 s while the status is awaited and restored afterwards.
        val saveTimeout = socket.soTimeout
        runCatching { socket.soTimeout = 8000 }
        val recibido = StringBuilder()
        try {
            // WRTE payloads are collected and acknowledged until at least 8 bytes arrive. A
            // timeout, EOF or CLSE leaves recibido short, and push then returns without error.
            while (recibido.length < 8) {
                val m = receive()
                when (m.command) {
                    CMD_WRTE -> { recibido.append(String(m.payload)); send(CMD_OKAY, localId, remoteId, ByteArray(0)) }
                    CMD_CLSE -> { anota("el TV cerró el canal sin confirmar (normal en Tizen viejo)"); break }
                }
            }
        } catch (e: SocketTimeoutException) { anota("el TV no confirmó el envío; se verificará el archivo") }
        catch (e: EOFException) { anota("el TV cerró la conexión tras el envío; se verificará el archivo") }
        runCatching { socket.soTimeout = saveTimeout }

        // Only a status beginning with FAIL throws. An empty or unrecognised status passes
        // silently.
        if (recibido.startsWith("FAIL")) throw SdbException("El televisor rechazó el archivo: $recibido")
        if (recibido.startsWith("OKAY")) anota("el TV confirmó el envío")

        // Errors while sending the closing CLSE are ignored.
        runCatching { send(CMD_CLSE, localId, remoteId, ByteArray(0)) }
    }

    /**
     * Sends one WRTE per sync record and blocks until an OKAY arrives. Frames other than OKAY and
     * CLSE, including WRTE from the TV, are discarded.
     */
    private fun pushWrite(localId: Int, remoteId: Int, bytes: ByteArray) {
        send(CMD_WRTE, localId, remoteId, bytes)
        while (true) {
            val m = receive()
            when (m.command) {
                CMD_OKAY -> return
                CMD_CLSE -> throw SdbException("Conexión cerrada durante el envío")
            }
        }
    }

    /**
     * Writes the id's bytes followed by the value as a little-endian int, filling all 8 bytes only
     * when id is four ASCII characters.
     */
    private fun syncHeader(id: String, value: Int): ByteArray =
        ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
            .put(id.toByteArray()).putInt(value).array()

    // silencioso: sin bitácora mientras se bombea el envío
    private var silencioso = false

    // ── trama ───────────────────────────────────────────────────────────

    private data class Message(val command: Int, val arg0: Int, val arg1: Int, val payload: ByteArray)

    /**
     * Fields follow the layout in the class comment, and magic is the bitwise NOT of command.
     * Locking output keeps each header and its payload together if several threads send.
     */
    private fun send(command: Int, arg0: Int, arg1: Int, payload: ByteArray) {
        val cabecera = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(command)
            .putInt(arg0)
            .putInt(arg1)
            .putInt(payload.size)
            .putInt(checksum(payload))
            .putInt(command.inv())   // magic
            .array()
        synchronized(output) { output.write(cabecera); if (payload.isNotEmpty()) output.write(payload); output.flush() }
        anota("-> ${nombreCmd(command)} ${payload.size}B")
    }

    // Recibir.
    private fun receive(): Message {
        // readFully either fills all 24 bytes or throws EOFException when the stream ends.
        // SocketTimeoutException comes from soTimeout.
        val cabecera = ByteArray(24)
        input.readFully(cabecera)
        val bb = ByteBuffer.wrap(cabecera).order(ByteOrder.LITTLE_ENDIAN)
        val command = bb.int
        val arg0 = bb.int
        val arg1 = bb.int
        val payloadLen = bb.int
        bb.int                  // checksum; no se verifica
        val magic = bb.int
        // command XOR magic must have all 32 bits set, which holds exactly when magic equals
        // command.inv(), as send() writes it.
        if (command xor magic != 0xFFFFFFFF.toInt()) {
            throw SdbException("Trama corrupta del televisor")
        }
        // Tope de payload aceptado del TV.
        if (payloadLen !in 0..TOPE_PAYLOAD) throw SdbException("Payload inválido: $payloadLen")
        // The length is checked against 0..262144 before the buffer is allocated, so a corrupt
        // header cannot force a huge allocation.
        val payload = ByteArray(payloadLen)
        if (payloadLen > 0) input.readFully(payload)
        anota("<- ${nombreCmd(command)} ${payloadLen}B")
        return Message(command, arg0, arg1, payload)
    }

    /** Suma de bytes del payload, para la cabecera. */
    private fun checksum(data: ByteArray): Int {
        // Sums the bytes as unsigned values, so 0xFF and 0x01 give 256 rather than 0.
        var sum = 0
        for (b in data) sum += b.toInt() and 0xFF
        return sum
    }

    private companion object {
        const val CMD_CNXN = 0x4E584E43   // "CNXN"
        const val CMD_AUTH = 0x48545541   // "AUTH"
        const val CMD_OPEN = 0x4E45504F   // "OPEN"
        const val CMD_OKAY = 0x59414B4F   // "OKAY"
        const val CMD_CLSE = 0x45534C43   // "CLSE"
        const val CMD_WRTE = 0x45545257   // "WRTE"

        const val VERSION = 0x01000000
        // Tamaño máximo de trama que anunciamos: 4 KB.
        const val CNXN_MAXDATA = 0x1000

        /**
         * receive() accepts payloads up to 262144 bytes, far more than the 4096 offered in CNXN.
         */
        const val TOPE_PAYLOAD = 256 * 1024
    }
}
