/*
 * Base for the UI tests: it launches MainActivity itself, since the compose rule starts none, and
 * records each activity, server and simulated TV it starts so @After can close them. The hay,
 * espera and toca helpers find nodes by their visible text.
 */
package com.velvavex.instalador

import android.webkit.WebView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.velvavex.instalador.stubs.NavegadorSimulado
import com.velvavex.instalador.stubs.PaginaCuenta
import com.velvavex.instalador.stubs.ServidorFirmas
import com.velvavex.instalador.stubs.TelevisorSimulado
import java.net.URL
import org.junit.After
import org.junit.Rule

/** MainActivity abierta con los sustitutos ya en marcha, como la junta el programa. */
abstract class Escenario {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val abiertos = mutableListOf<AutoCloseable>()

    val contexto get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** El servidor de firmas y la página de la cuenta, en los puertos de la configuración. */
    fun servidores(): ServidorFirmas {
        // The ports come from the same properties LoginSamsung and TizenInstaller read, so the
        // servers listen where the app sends its requests.
        fun puerto(propiedad: String) = URL(System.getProperty(propiedad)).port
        abiertos += PaginaCuenta(puerto("instalador.cuenta")).iniciar()
        return ServidorFirmas(puerto("instalador.servidor")).iniciar().also { abiertos += it }
    }

    fun tv(televisor: TelevisorSimulado) = televisor.iniciar().also { abiertos += it }

    /** Guarda una sesión iniciada en la página de la cuenta, como lo hace PantallaLogin. */
    fun guardarSesion() {
        val navegador = WebView(contexto)
        // No-op callbacks suffice: the WebViewClient writes the session to the preferences before
        // it calls onSesion.
        LoginSamsung.configurar(navegador, {}, {})
        NavegadorSimulado.entrar(navegador, "ana@correo.example", "clave")
    }

    fun abrir(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { abiertos += it }

    /**
     * Items close last-started first; runCatching keeps one failing close from skipping the rest.
     */
    @After
    fun cerrar() = abiertos.asReversed().forEach { runCatching { it.close() } }

    fun hay(texto: String) =
        compose.onAllNodes(hasText(texto, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun espera(texto: String, ms: Long = 30_000) = compose.waitUntil(ms) { hay(texto) }

    fun toca(texto: String) {
        espera(texto)
        // espera matches substrings, but the click goes to the first exact match; scrolling throws
        // for a node outside a scrollable container, so that error is ignored.
        compose.onAllNodesWithText(texto)[0].apply { runCatching { performScrollTo() } }.performClick()
    }
}
