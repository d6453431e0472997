package com.welrolix.sdkcore.utils.network

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * An interface extending [OnResponse] to add, in addition to a success or error response, capability of processing
 * the actual [Response] data.
 *
 * @param T A type parameter of the [Response] that is being processed.
 */
interface OnDataResponse<T> : OnResponse<Response<T>> {

    /**
     * A function returning the first type argument of this object's generic superclass.
     *
     * @return The [T] type, or for generic types the type of [T] utilized for this processor.
     */
    fun getType(): Type {
        // The class must directly extend a parameterized class, for example an anonymous subclass;
        // otherwise this cast throws ClassCastException.
        return (javaClass
                .getGenericSuperclass() as ParameterizedType).actualTypeArguments[0]
    }

    /**
     * An optional [Any] adapter, supposed to be for the type retrieved by [getType].
     *
     * @return A type adapter to use for [T] properties parsing. By default, this will be a null instance.
     */
    fun getTypeAdapter(): Any? {
        // A null result means no custom adapter is supplied.
        return null
    }

    /**
     * An implementation class relying on the default implementations, mainly for convenience.
     *
     * @param <T> The generic parameter of [OnDataResponse] type.
     */
    open class Defaults<T> : OnDataResponse<T>
}
