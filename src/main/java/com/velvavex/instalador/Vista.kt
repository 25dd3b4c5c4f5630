package com.velvavex.instalador

/** Vistas principales de la interfaz. */
private enum class Vista { FLUJO, GUIA, LOGIN }
