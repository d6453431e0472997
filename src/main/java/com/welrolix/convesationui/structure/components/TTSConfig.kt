/*
 * Holds speech rate, pitch, volume and language, starting at 1f or the default locale, and reports
 * each real change to an optional callback as a key and new value. The keys match those
 * TTSCmp.update handles, so a callback can forward changes straight to the component. toTTSConfig
 * exposes the same values through the nullable TTSConfigProvider interface.
 */
package com.welrolix.convesationui.structure.components

import com.welrolix.accessibility.voice.engines.textToSpeech.TTSConfigProvider
import java.util.Locale
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class TTSConfig {

    private var onPropChanged: ((String, Any)->Unit)? = null

    fun onPropChanged(onPropChanged: ((String, Any)->Unit)?) {
        this.onPropChanged = onPropChanged
    }

    fun onPropChanged(): ((String, Any)->Unit)? = onPropChanged

    /**
     * Built once. Its getters read live values, and its setters go through the observed
     * properties, so they also fire the callback.
     */
    internal val toTTSConfig: TTSConfigProvider by lazy {
        object : TTSConfigProvider {
            override var speechRate: Float?
                get() = this@TTSConfig.speechRate
                set(value) {
                    value?.let { this@TTSConfig.speechRate = it }
                }

            override var language: Locale?
                get() = this@TTSConfig.language
                set(value) {
                    // Null resets language to the default locale, while a null rate, pitch or
                    // volume is ignored.
                    this@TTSConfig.language = value ?: Locale.getDefault()
                }

            override var pitch: Float?
                get() = this@TTSConfig.pitch
                set(value) {
                    value?.let { this@TTSConfig.pitch = it }
                }

            override var volume: Float?
                get() = this@TTSConfig.volume
                set(value) {
                    value?.let { this@TTSConfig.volume = it }
                }
        }
    }

    var speechRate: Float by PropertyChangedObserver("Rate", 1f)
    var pitch: Float by PropertyChangedObserver("Pitch", 1f)
    var volume: Float by PropertyChangedObserver("Volume", 1f)
    var language: Locale by PropertyChangedObserver("language", Locale.getDefault())

    inner class PropertyChangedObserver<T : Any>(
        private val propKey:String, initialVal:T): ObservableProperty<T>(initialVal){

        override fun afterChange(property: KProperty<*>, oldValue: T, newValue: T) {
            // Setting speechRate from 1f to 1f fires nothing; setting it to 1.5f calls the
            // callback with ("Rate", 1.5f).
            if (oldValue != newValue)
                onPropChanged()?.invoke(propKey, newValue)
        }
    }
}
