/*
 * Packs a failure result, a flag, a coroutine scope and seven mutable states into a no-argument
 * function object, so the captured call can run later.
 */
package com.velvavex.instalador

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class MainActivityAppLambda5(val fallo: TizenInstaller.Resultado.Fallo, val flag: Boolean, val state1: MutableState<Any?>, val state2: MutableState<Any?>, val scope: CoroutineScope, val state3: MutableState<Any?>, val state4: MutableState<Any?>, val state5: MutableState<Any?>, val state6: MutableState<Any?>, val state7: MutableState<Any?>) : Function0<Any?> {
    override fun invoke(): Any? {
        // Every invoke passes the captured values, in constructor order, to
        // MainActivityApp4.lambda5 and returns its result.
        return MainActivityApp4.lambda5(fallo, flag, state1, state2, scope, state3, state4, state5, state6, state7);
    }
}
