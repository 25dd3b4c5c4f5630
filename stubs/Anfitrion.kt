/*
 * Sustituto del teléfono que hospeda la app, para el comando de arranque del README (no es una
 * prueba: su nombre no termina en Test y solo corre con -Dtest=Anfitrion). Levanta en loopback los
 * demás sustitutos (un televisor en modo desarrollador cuyo Host PC IP es la del teléfono, el
 * servidor de firmas y la página de la cuenta), abre MainActivity bajo Robolectric e imprime los
 * textos de la pantalla; deja pasar el tiempo y toca, uno por línea, los textos que nombra el
 * archivo de pasos (-Dpasos=archivo), imprimiendo la pantalla tras cada uno. Cuando la app abre la
 * página de la cuenta, hace la parte del navegador (NavegadorSimulado). Con
 * -Drobolectric.graphicsMode=NATIVE (x86_64) guarda además cada pantalla en target/pantallas/.
 */
package com.velvavex.instalador.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.velvavex.instalador.MainActivity
import java.io.File
import java.net.URL
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Anfitrion {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var numero = 0

    @Test
    fun arrancar() {
        val pasos = System.getProperty("pasos")?.let { File(it).readLines() }.orEmpty().filter { it.isNotBlank() }
        fun puerto(propiedad: String) = URL(System.getProperty(propiedad)).port
        TelevisorSimulado("127.0.0.5", hostPcIp = System.getProperty("instalador.miIp")).iniciar().use {
            ServidorFirmas(puerto("instalador.servidor")).iniciar().use {
                PaginaCuenta(puerto("instalador.cuenta")).iniciar().use {
                    ActivityScenario.launch(MainActivity::class.java).use { escenario ->
                        esperar()
                        mostrar("inicio", escenario)
                        for (paso in pasos) {
                            compose.onAllNodesWithText(paso.trim())[0].performClick()
                            esperar()
                            escenario.onActivity { actividad ->
                                webViews(actividad.window.decorView).forEach { navegador ->
                                    NavegadorSimulado.entrar(navegador, "demo@correo.example", "demo")
                                }
                            }
                            esperar()
                            mostrar(paso.trim(), escenario)
                        }
                    }
                }
            }
        }
    }

    /** Deja pasar el tiempo hasta que la pantalla queda quieta 4 s (60 s a lo más). */
    private fun esperar() {
        val fin = System.currentTimeMillis() + 60_000
        var antes = textos()
        var quieta = System.currentTimeMillis()
        while (System.currentTimeMillis() < fin && System.currentTimeMillis() - quieta < 4000) {
            Thread.sleep(200)
            val ahora = textos()
            if (ahora != antes) {
                antes = ahora
                quieta = System.currentTimeMillis()
            }
        }
    }

    /** Los textos visibles, en orden de la pantalla. */
    private fun textos(): List<String> {
        compose.waitForIdle()
        val lista = mutableListOf<String>()
        fun recorrer(nodo: SemanticsNode) {
            nodo.config.getOrNull(SemanticsProperties.Text)?.forEach { lista += it.text }
            nodo.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { lista += "[$it]" }
            nodo.children.forEach(::recorrer)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::recorrer)
        return lista
    }

    private fun mostrar(titulo: String, escenario: ActivityScenario<MainActivity>) {
        println("\n=== ${++numero}. $titulo ===")
        textos().forEach { println("  $it") }
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") return
        escenario.onActivity { actividad ->
            val vista = actividad.window.decorView
            val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
            vista.draw(Canvas(imagen))
            val archivo = File("target/pantallas/%02d.png".format(numero))
            archivo.parentFile.mkdirs()
            archivo.outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  (pantalla en $archivo)")
        }
    }

    private fun webViews(vista: View): List<WebView> = when (vista) {
        is WebView -> listOf(vista)
        is ViewGroup -> (0 until vista.childCount).flatMap { webViews(vista.getChildAt(it)) }
        else -> emptyList()
    }
}
