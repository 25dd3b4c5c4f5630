/*
 * Holds the installer's shared dark palette, a gold gradient brush, and two ordered step lists for
 * switching a TV into developer mode with the host PC IP entered. The internal colors and Metal
 * are visible to other files in the module. The private values and both guides stay within this
 * file.
 */
package com.velvavex.instalador

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

internal val Fondo = Color(0xFF0A0A0C)
private val Carta2 = Color(0xFF17171E)
private val Hondo = Color(0xFF0E0E13)
/**
 * Same RGB as Oro but with alpha 0x24 (36 of 255, about 14% opacity), so lines drawn with it show
 * as a faint gold tint over the dark background.
 */
private val Linea = Color(0x24C9A227)
private val Linea2 = Color(0xFF23232B)
internal val Texto = Color(0xFFF2EFE8)
internal val Suave = Color(0xFF8E8B84)
internal val Tenue = Color(0xFF5A5851)

internal val Oro = Color(0xFFC9A227)
private val OroLuz = Color(0xFFE8C87A)
private val Verde = Color(0xFF5FB98A)
internal val Rojo = Color(0xFFD9615A)
/**
 * The stops run from light gold through Oro to a darker gold. With no start or end given, Compose
 * spreads the gradient diagonally from the top-left of the drawn area toward the bottom-right.
 */
internal val Metal = Brush.linearGradient(
    listOf(OroLuz, Oro, Color(0xFF8F6E1B)),
)

/**
 * Ten steps, each paired with a screenshot drawable, and list order is step order. Texts wrap
 * emphasized words in double asterisks and keep the literal ##IP## token where the address goes.
 */
private val GUIA_MODERNA = listOf(
    PasoGuia("Prendemos la TV y conectamos el celular a la **misma red WiFi** de la TV.", R.drawable.paso_01),
    PasoGuia("Nos dirigimos a **Apps**, la marcada en el recuadro blanco.", R.drawable.paso_02),
    PasoGuia("Nos vamos hasta abajo de Apps, a la opción **Ajustes de la App**, y damos clic ahí.", R.drawable.paso_03),
    PasoGuia("Nos abrirá esta ventana.", R.drawable.paso_04),
    PasoGuia("Con nuestro control damos clic al botón del **engrane y 123**.", R.drawable.paso_05),
    PasoGuia("Nos abrirá este menú de ajustes: nos dirigimos al botón de los números **123**.", R.drawable.paso_06),
    PasoGuia("Escribimos **12345** y damos clic en **Completado**.", R.drawable.paso_07),
    PasoGuia("Nos abrirá el menú de desarrollador: damos clic en **On**.", R.drawable.paso_08),
    PasoGuia("Nos movemos a **HOST PC IP** y escribimos ##IP##. Por cada recuadro hay que abrir el teclado numérico. Al terminar damos clic en **Aceptar**.", R.drawable.paso_09),
    PasoGuia("Saldrá esta ventana avisando que hay que reiniciar: damos clic en **Cerrar** y **desconectamos la TV de la luz 10 segundos**.", R.drawable.paso_10),
)

/**
 * Nine text-only steps. Unlike GUIA_MODERNA, every image argument here is null.
 */
private val GUIA_VIEJA = listOf(
    PasoGuia("Pulsa el botón **Home** del control.", null),
    PasoGuia("Entra a **Apps**.", null),
    PasoGuia("Ya en la pantalla de Apps, deja el cursor sobre **cualquier aplicación**.", null),
    PasoGuia("Marca con el control el código **1 2 3 4 5**.", null),
    PasoGuia("Debería aparecer la ventana **Developer Mode**.", null),
    PasoGuia("Activa **Developer Mode**.", null),
    PasoGuia("En **Host PC IP** escribe ##IP##.", null),
    PasoGuia("Selecciona **OK**.", null),
    PasoGuia("**Reinicia la TV**: desconéctala de la luz 10 segundos y vuelve a encenderla.", null),
)
