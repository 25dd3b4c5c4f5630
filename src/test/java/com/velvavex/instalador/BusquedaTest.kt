package com.velvavex.instalador

import com.sun.net.httpserver.HttpServer
import com.velvavex.instalador.stubs.TelevisorSimulado
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The search, the list, the old TV, the prepare card and the wait for the SDB port. */
@RunWith(RobolectricTestRunner::class)
class BusquedaTest : Escenario() {

    @Test
    fun unaTvSeEncuentraYSeMuestraSuTarjeta() {
        // With developer mode off, the flow stops on the prepare card, which must show the phone's
        // own address as the value to type.
        tv(TelevisorSimulado("127.0.0.5", nombre = "[TV] Sala", desarrollador = false))
        abrir()
        toca("Buscar mi televisor")
        espera("Prepara tu televisor")
        assertTrue(hay("Sala") && hay("QE55Q60TAU · 2020 · 127.0.0.5"))
        assertTrue(hay("Falta activarle el modo desarrollador"))
        assertTrue(hay("ESCRIBE ESTO EN HOST PC IP") && hay("127.0.0.1"))
    }

    @Test
    fun dosTvsDanLaListaYUnToqueEligeUna() {
        tv(TelevisorSimulado("127.0.0.5", nombre = "[TV] Sala"))
        tv(TelevisorSimulado("127.0.0.6", nombre = "[TV] Cuarto", desarrollador = false))
        abrir()
        toca("Buscar mi televisor")
        espera("Elige tu televisor")
        espera("Cuarto")
        toca("Cuarto")
        espera("Prepara tu televisor")
        assertTrue(hay("127.0.0.6") && !hay("Sala"))
    }

    @Test
    fun sinTvsSeVuelveABuscar() {
        abrir()
        toca("Buscar mi televisor")
        espera("No encontramos ningún televisor")
        // The TV starts only after the empty result, so the second search must sweep again and not
        // reuse the first list.
        tv(TelevisorSimulado("127.0.0.5"))
        toca("Buscar de nuevo")
        espera("El televisor ya está listo")
    }

    @Test
    fun sinWifiSeAvisaYReintentarVuelveALeerLaDireccion() {
        val ip = System.getProperty("instalador.miIp")
        try {
            // A blank value makes RedLocal.miIp return null, the no-Wi-Fi case; the finally block
            // restores the address so later tests still sweep loopback.
            System.setProperty("instalador.miIp", "")
            abrir()
            toca("Buscar mi televisor")
            espera("Sin WiFi")
            System.setProperty("instalador.miIp", ip)
            toca("Reintentar")
            compose.waitUntil(30_000) { !hay("Sin WiFi") }
        } finally {
            System.setProperty("instalador.miIp", ip)
        }
    }

    @Test
    fun unModeloAnteriorA2018SeDetiene() {
        // The internal prefix 16_ gives 2016, shown beside the commercial name, and stops the flow
        // as too old.
        tv(TelevisorSimulado("127.0.0.5", modelName = "UE40KU6000", model = "16_HAWKM_UHD"))
        abrir()
        toca("Buscar mi televisor")
        espera("Este televisor todavía no es compatible")
        assertTrue(hay("Encontramos un UE40KU6000 · 2016"))
    }

    @Test
    fun otraHostPcIpDaElAvisoConAmbasDirecciones() {
        tv(TelevisorSimulado("127.0.0.5", hostPcIp = "127.0.0.9", desarrollador = false))
        abrir()
        toca("Buscar mi televisor")
        espera("El televisor tiene anotada la dirección 127.0.0.9, pero este teléfono es 127.0.0.1.")
    }

    @Test
    fun cuandoSeAbreElPuertoSdbElFlujoSigueSolo() {
        val televisor = tv(TelevisorSimulado("127.0.0.5", desarrollador = false))
        abrir()
        toca("Buscar mi televisor")
        espera("Prepara tu televisor")
        // Developer mode turns on with no tap, so the app itself must notice within 15 seconds.
        televisor.modoDesarrollador = true
        espera("El televisor ya está listo", 15_000)
    }

    /** ficha against a TV that answers [json] on 127.0.0.7. */
    private fun ficha(json: String): SamsungTv.Info? {
        val servidor = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.7"), 8001), 0)
        servidor.createContext("/api/v2/") { intercambio ->
            val cuerpo = json.toByteArray()
            intercambio.sendResponseHeaders(200, cuerpo.size.toLong())
            intercambio.responseBody.use { it.write(cuerpo) }
        }
        servidor.start()
        try {
            return SamsungTv.ficha("127.0.0.7")
        } finally {
            servidor.stop(0)
        }
    }

    private fun dispositivo(campos: String) = """{"device":{"type":"Samsung SmartTV",$campos}}"""

    @Test
    fun elAnioSaleDelModeloInternoYSinoDelComercial() {
        // The 18_ prefix wins; without it the commercial name decides (QE55Q60RAT gives 2019,
        // UE43TU7000 gives 2020), Unknown gives no year, and JSON without the Samsung type gives
        // no ficha.
        assertEquals(2018, ficha(dispositivo(""""model":"18_KANTM_UHD","modelName":"QE55Q60RAT""""))!!.anio)
        assertEquals(2019, ficha(dispositivo(""""model":"X","modelName":"QE55Q60RAT""""))!!.anio)
        assertEquals(2020, ficha(dispositivo(""""modelName":"UE43TU7000""""))!!.anio)
        assertNull(ficha(dispositivo(""""modelName":"Unknown""""))!!.anio)
        assertNull(ficha("""{"device":{"name":"[TV] Otra marca"}}"""))
    }

    @Test
    fun elModoDesarrolladorTieneTresEstadosYLaIpDebeSerUnaIp() {
        // developerMode 1 and 0 become true and false and a missing field null; a three-part
        // developerIP is not kept.
        val activa = ficha(dispositivo(""""developerMode":"1","developerIP":"127.0.0.1""""))!!
        assertEquals(true, activa.modoDesarrollador)
        assertEquals("127.0.0.1", activa.ipRegistrada)
        val apagada = ficha(dispositivo(""""developerMode":"0","developerIP":"127.0.0""""))!!
        assertEquals(false, apagada.modoDesarrollador)
        assertNull(apagada.ipRegistrada)
        assertNull(ficha(dispositivo(""""name":"[TV] Sala""""))!!.modoDesarrollador)
    }

    @Test
    fun sinApiDeInformacionSeTomaElPuertoSdb() = runBlocking {
        ServerSocket(26101, 5, InetAddress.getByName("127.0.0.8")).use {
            val tvs = SamsungTv.buscar()
            assertEquals(listOf("127.0.0.8"), tvs.map { it.ip })
            assertTrue(tvs[0].sdbAbierto && tvs[0].modoDesarrollador == true)
            assertFalse(tvs[0].anio != null)
        }
    }
}
