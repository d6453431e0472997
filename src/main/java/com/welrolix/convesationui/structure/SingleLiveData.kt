/*
 * A LiveData that delivers each non-null value once. After an observer receives a value, null is
 * posted, so later deliveries skip it.
 */
package com.welrolix.convesationui.structure

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class SingleLiveData<T>: MutableLiveData<T>() {
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, Observer<T> { t ->
            t?.run {
                observer.onChanged(this)
                postValue(null)
            }
        })
    }
}
