/*
 * Defines the screen colours, a helper that turns text marked with double asterisks into semibold
 * spans, and a full-screen account login screen that hosts a WebView. The login screen keeps an
 * optional error message in remembered state. The WebView's setup callback writes to that state,
 * and the message is then shown above the page. The system back action and the Cancel button both
 * end in onCancelar.
 */
package com.velvavex.instalador

import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

val Fondo = Color(0xFF0A0A0C)
val Texto = Color(0xFFF2EFE8)
val Rojo = Color(0xFFD9615A)

/** Convierte **marcas** a negrita. */
@Composable
fun conNegritas(s: String): AnnotatedString {
    // Scans the input for the next opening marker, then its closing marker, and appends plain and
    // bold pieces in order until no markers remain.
    val b = AnnotatedString.Builder()
    var resto = s
    while (true) {
        val i = resto.indexOf("**")
        if (i < 0) { b.append(resto); break }
        b.append(resto.substring(0, i))
        val j = resto.indexOf("**", i + 2)
        // An unmatched marker is kept as literal text. For example, "x **y" yields "x " followed
        // by a plain "**y".
        if (j < 0) { b.append(resto.substring(i)); break }
        b.withStyle(SpanStyle(color = Texto, fontWeight = FontWeight.SemiBold)) {
            append(resto.substring(i + 2, j))
        }
        // Continues after the closing marker. For example, "a **b** c" yields "a ", a bold "b",
        // then " c".
        resto = resto.substring(j + 2)
    }
    return b.toAnnotatedString()
}

// ─── Login Samsung ────────────────────────────────────────────────────────────
//
// Pantalla completa con el WebView del login de la cuenta Samsung; los errores
// que informa el login se muestran encima del WebView.

@Composable
fun PantallaLogin(onSesion: (SesionSamsung) -> Unit, onCancelar: () -> Unit) {
    // Stays null until the login reports an error, so the red message is composed only after a
    // failure.
    var error by remember { mutableStateOf<String?>(null) }
    // Routes the system back action to the same cancel path as the button.
    BackHandler { onCancelar() }

    Column(Modifier.fillMaxSize().background(Fondo)) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight makes the title take the free width, which pushes the button to the right
            // edge.
            Text("Cuenta Samsung", color = Texto, fontFamily = FontFamily.Serif, fontSize = 18.sp, modifier = Modifier.weight(1f))
            BotonGris("Cancelar", onCancelar)
        }

        error?.let { Text(it, color = Rojo, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }

        // The factory runs once when the view is created, so the WebView is configured only once;
        // later error updates recompose the Column but reuse the same WebView.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                WebView(ctx).also { wv ->
                    LoginSamsung.configurar(wv, onSesion) { error = it }
                }
            },
        )
    }
}
