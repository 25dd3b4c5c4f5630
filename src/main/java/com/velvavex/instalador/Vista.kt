package com.velvavex.instalador

/** Vistas principales de la interfaz. */
enum class Vista { FLUJO, GUIA, LOGIN }
