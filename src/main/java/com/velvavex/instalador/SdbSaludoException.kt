package com.velvavex.instalador

/** Error en el saludo con el TV; `miIp` es la IP de este teléfono. */
class SdbSaludoException(msg: String, val miIp: String) : SdbException(msg)
