/*
 * Wraps a lambda as an Observer whose equality and hash follow the wrapped function, so two
 * wrappers around one lambda count as the same observer.
 */
package com.talretia.presencepilot

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserver(
    private val function: (Any?) -> Unit
) : Observer<Any?>, FunctionAdapter {
    /**
     * Equal only to another Observer that is also a FunctionAdapter and exposes an equal function
     * delegate.
     */
    override fun equals(other: Any?) = other is Observer<*> &&
        other is FunctionAdapter &&
        getFunctionDelegate() == other.getFunctionDelegate()
    override fun getFunctionDelegate() = function
    override fun hashCode() = getFunctionDelegate().hashCode()
    override fun onChanged(value: Any?) { function(value) }
}
