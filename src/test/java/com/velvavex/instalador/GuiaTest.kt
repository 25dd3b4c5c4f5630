/*
 * Tests the step-by-step guide: opening it from the intro and from the prepare card, paging
 * forward and back, switching to the 2018–2019 list and returning to the flow; the last test
 * renders conNegritas on its own.
 */
package com.velvavex.instalador

import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.text.font.FontWeight
import com.velvavex.instalador.stubs.TelevisorSimulado
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The step-by-step guide. */
@RunWith(RobolectricTestRunner::class)
class GuiaTest : Escenario() {

    @Test
    fun laIntroAbreLaGuiaModernaQueAvanzaRetrocedeYCambiaDeLista() {
        abrir()
        toca("¿Cómo se activa el modo desarrollador?")
        espera("PASO 1 DE 10")
        assertTrue(hay("conectamos el celular a la misma red WiFi de la TV."))
        toca("Siguiente")
        espera("PASO 2 DE 10")
        assertTrue(hay("Nos dirigimos a Apps"))
        toca("Atrás")
        espera("PASO 1 DE 10")
        toca("Siguiente")
        espera("PASO 2 DE 10")
        toca("Modelos de 2018 y 2019")
        // Switching lists restarts at the first step of the other guide, which has nine.
        espera("PASO 1 DE 9")
        assertTrue(hay("Pulsa el botón Home del control."))
        toca("Cerrar")
        espera("Buscar mi televisor")
    }

    @Test
    fun dondeSeEscribeAbreElPasoDeLaIpYYaLoHiceVuelveAlFlujo() {
        tv(TelevisorSimulado("127.0.0.5", desarrollador = false))
        abrir()
        toca("Buscar mi televisor")
        toca("¿Dónde se escribe? →")
        espera("PASO 9 DE 10")
        assertTrue(hay("Nos movemos a HOST PC IP y escribimos 127.0.0.1."))
        toca("Siguiente")
        espera("PASO 10 DE 10")
        toca("Ya lo hice")
        espera("Prepara tu televisor")
    }

    @Test
    fun conNegritasMarcaLasNegritasYDejaUnaMarcaSinPar() {
        // setContent replaces the app's screen with a single Text, so that node is the only one
        // with this text.
        abrir().onActivity { it.setContent { Text(conNegritas("a **b** c **d")) } }
        val texto = compose.onNodeWithText("a b c **d").fetchSemanticsNode().config[SemanticsProperties.Text][0]
        // The unpaired marker stays as literal asterisks; only the paired one becomes a SemiBold
        // span, over b.
        val negritas = texto.spanStyles.filter { it.item.fontWeight == FontWeight.SemiBold }
        assertEquals(listOf("b"), negritas.map { texto.text.substring(it.start, it.end) })
    }
}
