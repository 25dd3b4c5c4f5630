package com.velvavex.instalador

/** Pasos del flujo, en el orden en que App los deriva de su estado. */
enum class Paso { INICIO, SIN_RED, BUSCANDO, SIN_TV, ELEGIR, NO_COMPATIBLE, PREPARAR, CUENTA, INSTALANDO, FIN }
