/*
 * Holds a factory and two configuration steps for an adapter type. The base step is set by
 * subclasses; the custom step is set by callers through configure.
 */
package com.welrolix.convesationui.structure.providers

abstract class UIProvider<Factory, Adapter, DataElement> {

    open var customize: ((Adapter, DataElement?) -> Adapter)? = null

    /**
     * Runs the combined configure pass again on the adapter, but only when customize is non-null.
     */
    internal fun revertChanges(adapter: Adapter) {
        customize?.run { configure(adapter) }
    }

    protected var baseConfig: (Adapter) -> Adapter = { item -> item }

    /**
     * Starts as the same lambda as baseConfig, so the getter's identity check skips it. Once a
     * subclass reassigns baseConfig, this still holds the original pass-through lambda and runs as
     * a no-op.
     */
    private var configureFn: (Adapter) -> Adapter = baseConfig

    // Applies the base configuration first, then the custom one if it differs
    var configure: (Adapter) -> Adapter
        get() = {
            baseConfig(it)
            if (baseConfig != configureFn)
                configureFn(it)
            it
        }
        set(value) {
            configureFn = value
        }

    abstract var overrideFactory: Factory
}
