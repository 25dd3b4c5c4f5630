/*
 * Tests Samsung account sign-in through MainActivity: the simulated browser fills in the account
 * page inside the app's WebView, and each test checks the next card and what LoginSamsung.cargar
 * finds in the preferences.
 */
package com.velvavex.instalador

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.velvavex.instalador.stubs.NavegadorSimulado
import com.velvavex.instalador.stubs.TelevisorSimulado
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Signing in on the account page, the kept session and signing out. */
@RunWith(RobolectricTestRunner::class)
class CuentaTest : Escenario() {

    /** Opens the account page from the CUENTA card and plays the browser there. */
    private fun entrarDesdeLaCuenta(usuario: String, clave: String) {
        servidores()
        tv(TelevisorSimulado("127.0.0.5"))
        val escenario = abrir()
        toca("Buscar mi televisor")
        toca("Iniciar sesión en Samsung")
        espera("Cuenta Samsung")
        // The WebView is found by a depth-first walk from the decor view, taking the first one
        // met; the !! fails the test if there is none.
        escenario.onActivity { actividad ->
            fun buscar(v: View): WebView? = v as? WebView
                ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { buscar(g.getChildAt(it)) } }
            NavegadorSimulado.entrar(buscar(actividad.window.decorView)!!, usuario, clave)
        }
    }

    @Test
    fun iniciarSesionGuardaLaSesionYElFlujoSigue() {
        entrarDesdeLaCuenta("ana@correo.example", "clave")
        espera("¡Listo!")
        assertNotNull(LoginSamsung.cargar(contexto))
    }

    @Test
    fun unErrorDeLaPaginaSeMuestraYCancelarVuelveAlFlujo() {
        // Empty fields make the page return an error, which is shown and stores no session.
        entrarDesdeLaCuenta("", "")
        espera("Escribe tu correo y tu contraseña.")
        assertNull(LoginSamsung.cargar(contexto))
        toca("Cancelar")
        espera("Tu cuenta Samsung")
    }

    @Test
    fun unaNuevaMainActivityCargaLaSesionYSeCierraDesdeLaBarra() {
        servidores()
        // The session is stored before the activity opens, so the bar shows the account menu from
        // the start.
        guardarSesion()
        abrir()
        toca("Cuenta ▾")
        toca("Cerrar sesión")
        compose.waitForIdle()
        assertFalse(hay("Cuenta ▾"))
        assertNull(LoginSamsung.cargar(contexto))
    }

    @Test
    fun unaSesionCaducadaNoSeCarga() {
        servidores()
        guardarSesion()
        // commit writes synchronously, so the time set back three hours and a minute is stored
        // before the activity reads it, and cargar must reject it.
        contexto.getSharedPreferences("sesion_samsung", 0).edit()
            .putLong("obtenido", System.currentTimeMillis() - 3 * 3_600_000L - 60_000).commit()
        abrir()
        compose.waitForIdle()
        assertTrue(hay("Buscar mi televisor") && !hay("Cuenta ▾"))
    }
}
