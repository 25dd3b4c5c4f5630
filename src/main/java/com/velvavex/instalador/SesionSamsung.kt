package com.velvavex.instalador

/**
 * Sesión de Samsung Account persistida.
 *
 * @param accessToken token de acceso.
 * @param userId      identificador de usuario de la cuenta.
 * @param email       correo de la cuenta (informativo).
 * @param obtenido    instante (ms) del último login; [caducada] lo compara con la hora actual.
 */
data class SesionSamsung(
    val accessToken: String,
    val userId: String,
    val email: String = "",
    val obtenido: Long = System.currentTimeMillis(),
) {
    /** ¿Pasaron más de [horas] horas desde [obtenido]? */
    fun caducada(horas: Int = 3): Boolean =
        System.currentTimeMillis() - obtenido > horas * 3_600_000L
}
