/*
 * Sustituto del motor del navegador del WebView, para pruebas y ejecuciones locales: el WebView de
 * Robolectric no carga páginas. Hace lo que haría el navegador del teléfono con la página que la
 * app mandó cargar: la pide, llena su formulario, lo envía y entrega al WebViewClient de la app la
 * dirección a la que la página manda al navegador.
 */
package com.velvavex.instalador.stubs

import android.webkit.WebView
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.robolectric.Shadows.shadowOf

object NavegadorSimulado {

    /** La última página que la app mandó cargar en [webView]. */
    fun pagina(webView: WebView): String? = shadowOf(webView).lastLoadedUrl

    /**
     * Inicia sesión en la página cargada en [webView] con [usuario] y [clave] y entrega la
     * dirección de vuelta al cliente del WebView; la devuelve, o null si la página no tiene formulario.
     */
    fun entrar(webView: WebView, usuario: String, clave: String): String? {
        val direccion = pagina(webView) ?: return null
        val html = URL(direccion).readText()
        val accion = Regex("<form[^>]*action=\"([^\"]*)\"").find(html)?.groupValues?.get(1) ?: return null
        val campos = Regex("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").findAll(html)
            .associate { it.groupValues[1] to it.groupValues[2].replace("&quot;", "\"").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&#39;", "'").replace("&amp;", "&") } +
            mapOf("usuario" to usuario, "clave" to clave)
        val conexion = (URL(URL(direccion), accion).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            instanceFollowRedirects = false
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        }
        conexion.outputStream.use { salida ->
            salida.write(campos.entries.joinToString("&") { (k, v) ->
                URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
            }.toByteArray())
        }
        val vuelta = conexion.getHeaderField("Location")
        conexion.disconnect()
        if (vuelta != null) seguir(webView, vuelta)
        return vuelta
    }

    /** Lleva el WebView a [url], como cuando una página redirige: su WebViewClient decide. */
    @Suppress("DEPRECATION")
    fun seguir(webView: WebView, url: String) {
        if (!shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)) webView.loadUrl(url)
    }
}
