/*
 * Installs an app package on a Samsung TV, running on the IO dispatcher and reporting progress as
 * a message and a percentage through onPaso. It first checks that the TV answers, then reads the
 * DUID over a short-lived channel. Next it asks the server for a signed .wgt for that DUID and
 * session. It pushes the package to each folder in RUTAS_TMP and runs vd_appinstall there,
 * retrying once with a SHA-256 package if the TV answers failed[118. Every step appends to
 * bitacora, and every failure, thrown or detected, ends as a Resultado.Fallo.
 */
package com.velvavex.instalador

import com.velvavex.instalador.TizenInstaller.Resultado
import java.net.ConnectException
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ─── Proceso principal ───────────────────────────────────────────────────────

internal suspend fun TizenInstaller.instalar(
    ip: String,
    info: SamsungTv.Info,
    sesion: SesionSamsung,
    onPaso: (String, Int) -> Unit
): Resultado = withContext(Dispatchers.IO) {
    // The list is stored in ultimaBitacora before any step runs, so the log of this run stays
    // readable after early returns and caught exceptions; each call replaces the previous run's
    // log.
    val bitacora = mutableListOf<String>().also { ultimaBitacora = it }

    // One try covers every step, so an exception from any of them reaches the catches below; the
    // specific types are listed before Exception so they are matched first.
    try {
        // 1) ¿responde el televisor?
        onPaso("Conectando con el televisor…", 5)
        // Fails fast before any channel is opened.
        if (!puertoAbierto(ip, 3000)) {
            return@withContext Resultado.Fallo(
                "El televisor no responde. Revisa que hayas desconectado " +
                    "la TV de la luz 10 segundos después de activar el modo " +
                    "desarrollador.",
                sugerirTrasFallo = true
            )
        }

        // 2) leer el DUID por un canal propio, que se cierra enseguida
        onPaso("Identificando tu televisor…", 12)
        // A null DUID becomes "", so the blank check below covers both cases; only SdbEofException
        // is handled here, and other errors go to the outer catches.
        val (duid, canal) = try {
            conCanal(ip, bitacora, onPaso) { c, modo -> duidDe(c, modo) ?: "" }
        } catch (e: SdbEofException) {
            return@withContext Resultado.Fallo(
                "El televisor cortó la comunicación.",
                (e.message ?: "") + " Revisa que en Host PC IP esté la IP de " +
                    "este teléfono y que hayas desconectado la TV de la luz.",
                sugerirTrasFallo = true
            )
        }
        // A failing close is ignored, so it cannot abort the install once the DUID is read.
        runCatching { canal.close() }
        bitacora.add("conexión del DUID cerrada")
        if (duid.isBlank()) {
            return@withContext Resultado.Fallo(
                "No pude leer el identificador del televisor.",
                "Búscalo en Menú > Support > Contact Samsung > Unique Device ID"
            )
        }

        // 3) pedir el .wgt firmado al servidor
        onPaso("Preparando tu aplicación…", 22)
        bitacora.add("DUID leído: $duid")
        bitacora.add("pidiendo el .wgt al servidor…")
        var wgt = try {
            // Maps download progress f to 22..55; for example, f = 0.5 gives 22 + 16.5 = 38.5,
            // reported as 38.
            pedirWgt(duid, sesion.accessToken, sesion.userId, sesion.email) { f ->
                onPaso("Preparando tu aplicación…", (22 + f * 33).toInt())
            }
        } catch (e: ServidorException) {
            bitacora.add("el servidor respondió ${e.codigo}")
            // Status 502 passes the server's own detail to the user; any other code is only shown
            // as a number.
            return@withContext when (e.codigo) {
                401 -> Resultado.Fallo(
                    "Tu sesión de Samsung caducó.",
                    "Vuelve a iniciar sesión e inténtalo otra vez."
                )
                403 -> Resultado.Fallo(
                    "Aplicación no autorizada.",
                    "Descárgala de nuevo desde ayuda.example"
                )
                502 -> Resultado.Fallo(
                    "Samsung no autorizó este televisor.",
                    e.detalle
                )
                else -> Resultado.Fallo(
                    "No se pudo preparar la aplicación.",
                    "El servidor respondió ${e.codigo}."
                )
            }
        }
        // Integer division truncates; for example, 1,500,000 bytes is logged as 1464 KB.
        bitacora.add(".wgt recibido: ${wgt.size / 1024} KB")
        onPaso("Enviando al televisor…", 58)
        // pausa antes de abrir el canal de instalación
        Thread.sleep(800)

        // 4) probar cada ruta de RUTAS_TMP
        var ultimoShell = ""
        // Records whether wgt currently holds the SHA-256 package; it tags log lines and allows
        // only one switch.
        var usandoSha256 = false
        // At most two passes; the second runs only when the first set probarSha256 and the SHA-256
        // package was fetched.
        for (intento in 0..1) {   // 0 = firma normal, 1 = versión SHA-256
            // Reset on each pass and set when any folder's output contains failed[118.
            var probarSha256 = false
            for ((indice, carpetaTmp) in RUTAS_TMP.withIndex()) {
                val rutaEnTv = "$carpetaTmp/velvavex.wgt"
                // Only the very first combination runs without a log line and an 800 ms pause.
                if (indice > 0 || intento > 0) {
                    bitacora.add(
                        "probando ruta $carpetaTmp" +
                            (if (usandoSha256) " (compatible)" else "")
                    )
                    onPaso("Probando otra ubicación en el televisor…", 60)
                    // pausa entre reintentos
                    Thread.sleep(800)
                }
                // Each folder gets a fresh connection, which the finally block closes even when a
                // return leaves the try.
                val c = conectar(ip, 180_000, bitacora, onProgreso = onPaso, progresoBase = 58)
                try {
                    // A failed mkdir is ignored; a real problem shows up in the push or the
                    // install output.
                    runCatching { c.shell("mkdir -p $carpetaTmp", conNul) }
                    // Push progress maps f to 58..80.
                    c.push(wgt, rutaEnTv) { f ->
                        onPaso("Enviando al televisor…", (58 + f * 22).toInt())
                    }
                    // verificar que llegó completo, no a medias
                    val tamTv = tamañoDeLs(
                        runCatching { c.shell("ls -l $rutaEnTv", conNul) }.getOrDefault("")
                    )
                    // A null size means the ls output gave no size, so the check is skipped and
                    // the install is still tried. A mismatch ends the whole run instead of moving
                    // to the next folder.
                    if (tamTv != null) {
                        bitacora.add("en el TV: $tamTv bytes")
                        if (tamTv != wgt.size.toLong()) return@withContext Resultado.Fallo(
                            "El archivo llegó incompleto al televisor.",
                            "Se enviaron ${wgt.size / 1024} KB pero llegaron " +
                                "${tamTv / 1024} KB. Acerca el teléfono al router " +
                                "e inténtalo otra vez."
                        )
                    }
                    onPaso("Instalando…", 82)
                    // Kept outside the loop so the final message can use the output of the last
                    // folder tried.
                    ultimoShell = c.shell("0 vd_appinstall VelvaVexLite $rutaEnTv", conNul)
                    // Lowercased once, so all the checks below ignore case.
                    val low = ultimoShell.lowercase()
                    bitacora.add("vd_appinstall: ${ultimoShell.trim().takeLast(110)}")

                    // Order matters. Success needs "install completed" with no "failed".
                    // Certificate and space errors end the run. failed[118 only sets a flag, and
                    // any other output falls through to the next folder.
                    when {
                        "install completed" in low && "failed" !in low -> {
                            bitacora.add("instalado desde $carpetaTmp" +
                                if (usandoSha256) " (SHA-256)" else "")
                            onPaso("Abriendo la app en el televisor…", 92)
                            Thread.sleep(1500)
                            // A failed or throwing launch gives false, but the result is still Ok,
                            // carrying that flag.
                            val lanzado = runCatching {
                                abrirEnTv(ip, bitacora, conNul)
                            }.getOrDefault(false)
                            onPaso("Listo", 100)
                            return@withContext Resultado.Ok(lanzado)
                        }
                        "author certificate not match" in low -> return@withContext Resultado.Fallo(
                            "Ya hay otra versión instalada.",
                            "Borra la app del televisor: mantén OK sobre su icono y " +
                                "elige Eliminar. Luego inténtalo de nuevo."
                        )
                        "no space" in low || "not enough" in low -> return@withContext Resultado.Fallo(
                            "El televisor no tiene espacio libre.",
                            "Borra alguna aplicación que no uses desde " +
                                "Apps → Ajustes de la App e inténtalo de nuevo."
                        )
                        // failed[118: el TV rechazó la firma del paquete
                        "failed[118" in low -> probarSha256 = true
                    }
                } finally {
                    runCatching { c.close() }
                }
            }
            // si el TV rechazó la firma, se reintenta una vez con la versión SHA-256
            if (probarSha256 && !usandoSha256) {
                // Reached only after every folder was tried with the normal package and at least
                // one returned failed[118.
                bitacora.add("el TV rechazó la firma; pido la versión SHA-256")
                onPaso("Preparando versión para televisores antiguos…", 40)
                // On any fetch error the loop breaks, wgt keeps the normal package and
                // usandoSha256 stays false.
                wgt = try {
                    pedirWgt(duid, sesion.accessToken, sesion.userId, sesion.email, true) { }
                } catch (e: Exception) {
                    bitacora.add("no se pudo pedir la compatible: ${e.javaClass.simpleName}")
                    break
                }
                bitacora.add("recibida versión SHA-256: ${wgt.size / 1024} KB")
                // With this set, the condition above is false after the second pass, so the loop
                // then breaks.
                usandoSha256 = true
            } else break
        }
        // Reached when no combination returned, either by success or by a definite error.
        bitacora.add("ninguna combinación funcionó")

        // Only the last output decides; if the SHA-256 pass still ends with failed[118, the user
        // is told the model is not supported.
        return@withContext if ("failed[118" in ultimoShell.lowercase()) {
            Resultado.Fallo(
                "Tu televisor todavía no es compatible.",
                "Los modelos Samsung anteriores a 2018 usan un sistema de " +
                    "permisos distinto y aún no podemos instalar en ellos. " +
                    "No es un problema de tu red ni de tu cuenta. Estamos " +
                    "trabajando en soportarlos; mientras tanto escríbenos a " +
                    "ayuda.example para ver otras opciones."
            )
        } else Resultado.Fallo(
            "El televisor no aceptó la aplicación.",
            "Probamos varias ubicaciones y dos formatos de firma. Mándanos " +
                "los detalles técnicos a ayuda.example. Último mensaje " +
                "del televisor: ${ultimoShell.trim().takeLast(110)}"
        )
    } catch (e: SdbSaludoException) {
        bitacora.add("!! el TV rechazó el saludo en todos los intentos")
        // Unlike the auth case below, this exception carries the IP to show in the explanation.
        val miIp = e.miIp
        return@withContext Resultado.Fallo(
            "El televisor no reconoce este teléfono.",
            explicarListaBlanca(miIp, info),
            sugerirTrasFallo = true
        )
    } catch (e: SdbAuthException) {
        bitacora.add("!! AUTH: ${e.javaClass.simpleName} ${e.message ?: ""}")
        // Falls back to a readable phrase when the local IP cannot be found.
        val miIp = RedLocal.miIp() ?: "la IP de este teléfono"
        return@withContext Resultado.Fallo(
            "El televisor no reconoce este teléfono.",
            explicarListaBlanca(miIp, info),
            sugerirTrasFallo = true
        )
    } catch (e: ConnectException) {
        // Can come from any step, including the per-folder connections inside the loop.
        bitacora.add("!! ConnectException: ${e.javaClass.simpleName} ${e.message ?: ""}")
        return@withContext Resultado.Fallo(
            "El televisor rechazó la conexión.",
            "Suele pasar si el Modo Desarrollador se apagó o si no " +
                "desconectaste la TV de la luz 10 segundos. Repite el paso 1. " +
                "(${e.message?.take(90)})",
            sugerirTrasFallo = true
        )
    } catch (e: SocketTimeoutException) {
        bitacora.add("!! timeout: ${e.javaClass.simpleName} ${e.message ?: ""}")
        return@withContext Resultado.Fallo(
            "El televisor no contestó a tiempo.",
            "Suele ser señal WiFi débil. Acerca el teléfono al router, o " +
                "conéctalo a la red de 2.4 GHz que llega más lejos, y vuelve a " +
                "intentarlo. Deja el televisor encendido."
        )
    } catch (e: Exception) {
        // The detail shows the class name and raw message, which is printed as "null" when absent.
        bitacora.add("!! excepción: ${e.javaClass.simpleName} ${e.message ?: ""}")
        return@withContext Resultado.Fallo(
            "Algo salió mal. Revisa que el teléfono y el televisor estén en el mismo WiFi.",
            "${e.javaClass.simpleName}: ${e.message}"
        )
    }
}
