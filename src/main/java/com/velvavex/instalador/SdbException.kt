package com.velvavex.instalador

/** Error del protocolo SDB. */
open class SdbException(msg: String) : Exception(msg)
