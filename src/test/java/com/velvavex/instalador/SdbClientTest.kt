package com.velvavex.instalador

import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SdbClient's frames against a TV that answers the handshake with [respuesta], and tamañoDeLs. */
@RunWith(RobolectricTestRunner::class)
class SdbClientTest {
    private val cnxn = 0x4E584E43

    private fun trama(comando: Int, datos: ByteArray, magia: Int = comando.inv(), largo: Int = datos.size) =
        ByteBuffer.allocate(24 + datos.size).order(ByteOrder.LITTLE_ENDIAN).putInt(comando).putInt(0x01000000)
            .putInt(2048).putInt(largo).putInt(datos.sumOf { it.toInt() and 0xFF }).putInt(magia).put(datos).array()

    /** Connects to a TV that answers [respuesta] (null: closes); returns the client's first header. */
    private fun saludo(respuesta: ByteArray?, alConectar: (SdbClient) -> Unit): ByteBuffer {
        val servidor = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        var cabecera = ByteBuffer.allocate(0)
        val tv = thread {
            servidor.accept().use { s ->
                val entrada = DataInputStream(s.getInputStream())
                cabecera = ByteBuffer.wrap(ByteArray(24).also { entrada.readFully(it) }).order(ByteOrder.LITTLE_ENDIAN)
                entrada.readFully(ByteArray(cabecera.getInt(12)))
                if (respuesta != null) {
                    s.getOutputStream().write(respuesta)
                    s.getInputStream().read()
                }
            }
        }
        SdbClient("127.0.0.1", servidor.localPort, 3000).use(alConectar)
        tv.join()
        servidor.close()
        return cabecera
    }

    @Test
    fun lasTramasLlevanSumaYMagiaYSeRechazanLasMalas() {
        val cabecera = saludo(trama(cnxn, "device::\u0000".toByteArray())) { it.connect() }
        assertEquals(cnxn, cabecera.getInt(0))
        assertEquals("host::\u0000".sumOf { it.code }, cabecera.getInt(16))
        assertEquals(cnxn.inv(), cabecera.getInt(20))

        val corrupta = assertThrows(SdbException::class.java) {
            saludo(trama(cnxn, ByteArray(0), magia = cnxn)) { it.connect() }
        }
        assertEquals("Trama corrupta del televisor", corrupta.message)
        val enorme = assertThrows(SdbException::class.java) {
            saludo(trama(cnxn, ByteArray(0), largo = 256 * 1024 + 1)) { it.connect() }
        }
        assertEquals("Payload inválido: 262145", enorme.message)
        assertThrows(SdbAuthException::class.java) { saludo(trama(0x48545541, ByteArray(20))) { it.connect() } }
        val cortado = assertThrows(SdbException::class.java) { saludo(null) { it.connect() } }
        assertTrue(cortado.message!!.startsWith("El televisor cerró la conexión durante el saludo."))
    }

    @Test
    fun elTamanioSaleDeLaLineaDelArchivo() {
        assertEquals(1500000L, TizenInstaller.tamañoDeLs("-rw-r--r--    1 owner    users      1500000 Jan  1 00:00 /tmp/a.wgt\n"))
        assertNull(TizenInstaller.tamañoDeLs("ls: /tmp/a.wgt: No such file or directory\n"))
        assertNull(TizenInstaller.tamañoDeLs(""))
    }
}
