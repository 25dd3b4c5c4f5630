package com.velvavex.instalador

/** El televisor pidió autenticación (AUTH) en el saludo. */
class SdbAuthException(msg: String) : SdbException(msg)
