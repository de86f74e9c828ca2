/*
 * Wraps a one-argument function as a LiveData Observer that forwards each onChanged value to it,
 * with equality and hashing delegated to the wrapped function.
 */
package com.bn.nook.r2reader

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

private class FunctionObserverAdapter(
    functionDelegate: Function1<Any?, Unit>
) : Observer<Any?>, FunctionAdapter {

    private val functionDelegate: Function1<Any?, Unit>

    init {
        this.functionDelegate = functionDelegate
    }

    /**
     * Use this to access the composed function.
     */
    override fun getFunctionDelegate(): Function<*> {
        return functionDelegate
    }

    override operator fun equals(other: Any?): Boolean {
        // Any Observer that is also a FunctionAdapter around the same function counts as equal,
        // not just this class.
        return other is Observer<*> && other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }

    override fun onChanged(value: Any?) {
        functionDelegate.invoke(value)
    }
}
