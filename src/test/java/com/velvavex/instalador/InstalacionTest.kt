package com.velvavex.instalador

import com.velvavex.instalador.stubs.TelevisorSimulado
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Installing on the TV with a kept session, and the result card. */
@RunWith(RobolectricTestRunner::class)
class InstalacionTest : Escenario() {

    private fun instalarEn(televisor: TelevisorSimulado, rechazado: Boolean = false): TelevisorSimulado {
        servidores().apply { if (rechazado) duidsRechazados += televisor.duid }
        if (LoginSamsung.cargar(contexto) == null) guardarSesion()
        tv(televisor)
        abrir()   // with a session, the install starts while the intro still shows
        return televisor
    }

    @Test
    fun seInstalaYSeAbreEnElTelevisor() {
        val televisor = instalarEn(TelevisorSimulado("127.0.0.5"))
        espera("¡Listo!")
        assertFalse(hay("Búscala en el menú Apps"))
        assertEquals(listOf("VelvaVexLite"), televisor.instaladas)
        assertEquals(listOf(TizenInstaller.APP_ID), televisor.abiertas)
    }

    @Test
    fun unTelevisorQueQuiereSha256SeInstalaEnLaSegundaPasada() {
        val televisor = instalarEn(TelevisorSimulado("127.0.0.5", quiereSha256 = true))
        espera("¡Listo!")
        assertEquals(TizenInstaller.RUTAS_TMP.size + 1, televisor.comandos.count { "vd_appinstall" in it })
        assertEquals(listOf("VelvaVexLite"), televisor.instaladas)
    }

    @Test
    fun unaSesionRechazadaDiceQueCaducoYSeBorra() {
        contexto.getSharedPreferences("sesion_samsung", 0).edit().putString("accessToken", "desconocido")
            .putString("userId", "nadie").putLong("obtenido", System.currentTimeMillis()).commit()
        instalarEn(TelevisorSimulado("127.0.0.5"))
        espera("Tu sesión de Samsung caducó.")
        assertNull(LoginSamsung.cargar(contexto))
    }

    @Test
    fun unTelevisorQueSamsungRechazaMuestraElDetalleDelServidor() {
        val televisor = instalarEn(TelevisorSimulado("127.0.0.5"), rechazado = true)
        espera("Samsung no autorizó este televisor.")
        assertTrue(hay("el DUID no está registrado") && !hay("\"detalle\""))
        assertTrue(televisor.instaladas.isEmpty())
    }

    @Test
    fun otraHostPcIpNoReconoceAlTelefonoYElReintentoVuelveAInstalar() {
        val televisor = instalarEn(TelevisorSimulado("127.0.0.5", hostPcIp = "127.0.0.9"))
        espera("El televisor no reconoce este teléfono.")
        assertTrue(hay("tiene anotada la dirección 127.0.0.9 en Host PC IP, pero este teléfono es 127.0.0.1."))
        toca("Ver detalles técnicos")
        espera("!! el TV rechazó el saludo en todos los intentos")
        televisor.hostPcIp = "127.0.0.1"
        toca("Reintentar")
        espera("¡Listo!")
        assertEquals(listOf("VelvaVexLite"), televisor.instaladas)
    }
}
