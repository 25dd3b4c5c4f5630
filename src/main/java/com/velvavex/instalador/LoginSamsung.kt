/*
 * The Samsung account session: kept in the app's preferences (cargar gives it back while it has
 * not expired, borrar drops it) and obtained through the account's own sign-in page in a WebView.
 * When the page sends the browser to the app's return address, the token, user id and e-mail it
 * carries become the session, or its error goes to onError. The system property
 * instalador.cuenta, when set, gives another sign-in page (runs and tests use the stand-in in
 * stubs/).
 */
package com.velvavex.instalador

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient

object LoginSamsung {

    /** Dirección a la que la página de la cuenta devuelve el resultado. */
    private const val VUELTA = "velvavex://cuenta"

    private const val PREFERENCIAS = "sesion_samsung"

    /** Página de inicio de sesión de la cuenta Samsung. */
    private val pagina: String
        get() = System.getProperty("instalador.cuenta") ?: "https://account.samsung.com/accounts/v1/signIn"

    private fun preferencias(context: Context) =
        context.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE)

    /** La sesión guardada, o null si no hay o ya caducó. */
    fun cargar(context: Context): SesionSamsung? {
        val p = preferencias(context)
        val token = p.getString("accessToken", null) ?: return null
        return SesionSamsung(
            token,
            p.getString("userId", "").orEmpty(),
            p.getString("email", "").orEmpty(),
            p.getLong("obtenido", 0),
        ).takeUnless { it.caducada() }
    }

    /** Borra la sesión guardada. */
    fun borrar(context: Context) {
        preferencias(context).edit().clear().apply()
    }

    /** Prepara el WebView y abre la página de la cuenta; la sesión que vuelve se guarda y se entrega. */
    @SuppressLint("SetJavaScriptEnabled")
    fun configurar(webView: WebView, onSesion: (SesionSamsung) -> Unit, onError: (String) -> Unit) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (!url.startsWith(VUELTA)) return false
                val vuelta = Uri.parse(url)
                val token = vuelta.getQueryParameter("access_token")
                val userId = vuelta.getQueryParameter("user_id")
                if (token.isNullOrBlank() || userId.isNullOrBlank()) {
                    onError(
                        vuelta.getQueryParameter("error_description")
                            ?: vuelta.getQueryParameter("error")
                            ?: "No se pudo iniciar sesión."
                    )
                    view.loadUrl(direccion())
                    return true
                }
                val sesion = SesionSamsung(token, userId, vuelta.getQueryParameter("email").orEmpty())
                preferencias(view.context).edit()
                    .putString("accessToken", sesion.accessToken)
                    .putString("userId", sesion.userId)
                    .putString("email", sesion.email)
                    .putLong("obtenido", sesion.obtenido)
                    .apply()
                onSesion(sesion)
                return true
            }
        }
        webView.loadUrl(direccion())
    }

    private fun direccion() = "$pagina?redirect_uri=${Uri.encode(VUELTA)}"
}
