/*
 * Starts MainActivity under Robolectric and checks the first screen: the intro card's two button
 * texts are in the tree, and on a 900 by 600 dp screen both the primary button and the "CÓMO
 * FUNCIONA" heading are shown at once.
 */
package com.velvavex.instalador

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ArranqueTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun muestraLaIntro() {
        compose.onNodeWithText("Buscar mi televisor").assertExists()
        compose.onNodeWithText("¿Cómo se activa el modo desarrollador?").assertExists()
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp")
    fun enPantallaAnchaElEsquemaQuedaJuntoALaTarjeta() {
        // assertIsDisplayed, unlike the assertExists calls above, also fails when the node is in
        // the tree but not shown on screen.
        compose.onNodeWithText("Buscar mi televisor").assertIsDisplayed()
        compose.onNodeWithText("CÓMO FUNCIONA").assertIsDisplayed()
    }
}
