/*
 * The phone's place on the local network: its Wi-Fi IPv4 address and the other addresses of its
 * /24, which SamsungTv.buscar sweeps. The system property instalador.miIp, when set, gives the
 * phone's address instead (runs and tests set it to 127.0.0.1, so the sweep stays on loopback).
 */
package com.velvavex.instalador

import java.net.Inet4Address
import java.net.NetworkInterface

object RedLocal {

    /** IPv4 del teléfono en la WiFi, o null si no está en ninguna red. */
    fun miIp(): String? {
        System.getProperty("instalador.miIp")?.let { return it.ifBlank { null } }
        return runCatching {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback && it.name.startsWith("wlan") }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address }?.hostAddress
        }.getOrNull()
    }

    /** Las demás direcciones de la red /24 del teléfono, o ninguna sin red. */
    fun direccionesABarrer(): List<String> {
        val ip = miIp() ?: return emptyList()
        val base = ip.substringBeforeLast('.')
        return (1..254).map { "$base.$it" }.filter { it != ip }
    }
}
