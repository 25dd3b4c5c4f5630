/*
 * Sustituto para pruebas y ejecuciones locales: arma y verifica paquetes .wgt de juguete. No es el
 * formato de firma real de Tizen ni de Samsung. El zip lleva config.xml, index.html y
 * signature1.xml; este último guarda el algoritmo (SHA-1 o SHA-256), los DUID para los que vale,
 * el resumen en base64 de cada otra entrada y un sello HMAC (mismo algoritmo) sobre todo eso, con
 * un secreto que comparten el televisor simulado y el servidor de firmas.
 */
package com.velvavex.instalador.stubs

import com.velvavex.instalador.TizenInstaller
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Paquete .wgt simulado: [firmar] lo arma, [verificar] lo comprueba. */
object PaqueteWgt {
    const val ID_PAQUETE = "VelvaVexLite"
    const val ID_APP = TizenInstaller.APP_ID

    private const val FIRMA = "signature1.xml"
    private const val SECRETO = "velvavex-sustitutos: secreto compartido entre TV y servidor de firmas"
    private const val FECHA_ZIP = 1_704_067_200_000L   // fija, para que el zip salga siempre igual
    private val ALGORITMOS = setOf("SHA-1", "SHA-256")
    private val DUID_VALIDO = Regex("^[A-Za-z0-9._-]{1,64}$")

    private val CONFIG = """
        <?xml version="1.0" encoding="UTF-8"?>
        <widget xmlns="http://www.w3.org/ns/widgets" xmlns:tizen="http://tizen.org/ns/widgets"
                id="http://velvavex.example/$ID_PAQUETE" version="1.0.0" viewmodes="maximized">
            <tizen:application id="$ID_APP" package="$ID_PAQUETE" required_version="2.3"/>
            <tizen:profile name="tv-samsung"/>
            <content src="index.html"/>
            <name>VelvaVex Lite</name>
        </widget>
    """.trimIndent() + "\n"

    private val INDEX = """
        <!DOCTYPE html>
        <html lang="es">
        <head><meta charset="utf-8"><title>VelvaVex Lite</title></head>
        <body><h1>VelvaVex Lite</h1><p>App de prueba instalada desde el sustituto.</p></body>
        </html>
    """.trimIndent() + "\n"

    private val RE_ALGORITMO = Regex("<FirmaDistribuidor algoritmo=\"([^\"]*)\">")
    private val RE_DUID = Regex("<Duid>([^<]*)</Duid>")
    private val RE_REFERENCIA = Regex("<Referencia archivo=\"([^\"]*)\">([^<]*)</Referencia>")
    private val RE_SELLO = Regex("<Sello>([^<]*)</Sello>")

    /** Arma el paquete firmado para [duid], con SHA-256 o SHA-1. */
    fun firmar(duid: String, sha256: Boolean): ByteArray {
        require(duid.matches(DUID_VALIDO)) { "DUID no válido: $duid" }
        val algoritmo = if (sha256) "SHA-256" else "SHA-1"
        val contenido = linkedMapOf(
            "config.xml" to CONFIG.toByteArray(),
            "index.html" to INDEX.toByteArray(),
        )
        val referencias = contenido.map { (nombre, datos) -> nombre to b64(resumen(algoritmo, datos)) }
        val sello = b64(hmac(algoritmo, canonico(algoritmo, listOf(duid), referencias)))
        val firma = buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            append("<!-- Firma de distribuidor simulada, solo para pruebas -->\n")
            append("<FirmaDistribuidor algoritmo=\"$algoritmo\">\n")
            append("    <Duid>$duid</Duid>\n")
            for ((nombre, r) in referencias) append("    <Referencia archivo=\"$nombre\">$r</Referencia>\n")
            append("    <Sello>$sello</Sello>\n")
            append("</FirmaDistribuidor>\n")
        }
        return zip(contenido + (FIRMA to firma.toByteArray()))
    }

    /** "SHA-1"/"SHA-256" si el paquete está intacto y firmado para [duid]; si no, null. */
    fun verificar(wgt: ByteArray, duid: String): String? = try {
        comprobar(wgt, duid)
    } catch (e: Exception) {
        null   // zip roto, base64 inválido…
    }

    private fun comprobar(wgt: ByteArray, duid: String): String? {
        val entradas = leerZip(wgt) ?: return null
        if ("config.xml" !in entradas) return null
        val firma = entradas[FIRMA]?.toString(Charsets.UTF_8) ?: return null

        val algoritmo = RE_ALGORITMO.findAll(firma).singleOrNull()?.groupValues?.get(1) ?: return null
        if (algoritmo !in ALGORITMOS) return null
        val duids = RE_DUID.findAll(firma).map { it.groupValues[1] }.toList()
        if (duid !in duids) return null

        // Cada entrada, salvo la firma, con su resumen; ni una de más ni de menos.
        val referencias = RE_REFERENCIA.findAll(firma).map { it.groupValues[1] to it.groupValues[2] }.toList()
        val nombres = referencias.map { it.first }
        if (nombres.size != nombres.toSet().size || nombres.toSet() != entradas.keys - FIRMA) return null
        for ((nombre, r) in referencias) {
            if (!MessageDigest.isEqual(b64(r), resumen(algoritmo, entradas.getValue(nombre)))) return null
        }

        val sello = RE_SELLO.findAll(firma).singleOrNull()?.groupValues?.get(1) ?: return null
        val esperado = hmac(algoritmo, canonico(algoritmo, duids, referencias))
        return algoritmo.takeIf { MessageDigest.isEqual(b64(sello), esperado) }
    }

    /** Líneas que cubre el sello: algoritmo, DUID y referencias, en el orden del archivo. */
    private fun canonico(algoritmo: String, duids: List<String>, referencias: List<Pair<String, String>>): ByteArray =
        buildString {
            append("algoritmo:$algoritmo\n")
            duids.forEach { append("duid:$it\n") }
            referencias.forEach { (nombre, r) -> append("referencia:$nombre:$r\n") }
        }.toByteArray()

    private fun resumen(algoritmo: String, datos: ByteArray): ByteArray =
        MessageDigest.getInstance(algoritmo).digest(datos)

    private fun hmac(algoritmo: String, datos: ByteArray): ByteArray {
        val nombre = "Hmac" + algoritmo.replace("-", "")   // HmacSHA1, HmacSHA256
        return Mac.getInstance(nombre).run {
            init(SecretKeySpec(SECRETO.toByteArray(), nombre))
            doFinal(datos)
        }
    }

    private fun b64(datos: ByteArray): String = Base64.getEncoder().encodeToString(datos)
    private fun b64(texto: String): ByteArray = Base64.getDecoder().decode(texto)

    private fun zip(entradas: Map<String, ByteArray>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { z ->
            for ((nombre, datos) in entradas) {
                z.putNextEntry(ZipEntry(nombre).apply { time = FECHA_ZIP })
                z.write(datos)
                z.closeEntry()
            }
        }
        return bytes.toByteArray()
    }

    /** Entradas del zip por nombre; null si hay nombres repetidos. */
    private fun leerZip(wgt: ByteArray): Map<String, ByteArray>? {
        val entradas = LinkedHashMap<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(wgt)).use { z ->
            while (true) {
                val e = z.nextEntry ?: break
                if (e.isDirectory) continue
                if (entradas.put(e.name, z.readBytes()) != null) return null
            }
        }
        return entradas
    }
}
