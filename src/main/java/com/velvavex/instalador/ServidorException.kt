/*
 * Carries an HTTP status code and detail; the message shows only the code.
 */
package com.velvavex.instalador

class ServidorException(val codigo: Int, val detalle: String) : Exception("HTTP $codigo")
