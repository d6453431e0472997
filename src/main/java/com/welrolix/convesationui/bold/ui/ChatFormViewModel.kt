/*
 * Holds the current form data and carries two kinds of events from the form screens to an
 * observer: submission results, and language changes paired with a reply callback. Each observe
 * method first drops all of the owner's observers on that stream, so an owner keeps at most one
 * observer per stream, and passing null only unsubscribes.
 */
package com.welrolix.convesationui.bold.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.garrilio.bold.boldchat.core.FormData
import com.garrilio.core.StateEvent
import com.welrolix.convesationui.structure.SingleLiveData

class ChatFormViewModel : ViewModel() {

    private val formLiveData: MutableLiveData<FormData> = MutableLiveData()
    private val submitForm: SingleLiveData<StateEvent> = SingleLiveData()
    private val languageChange: SingleLiveData<Pair<String, (Boolean, String) -> Unit>> = SingleLiveData()

    /**
     * ChatForm.build falls back to a new FormConfiguration when this is null.
     */
    var configuration: FormConfiguration? = null
    /**
     * Null until onFormData is first called.
     */
    val data: FormData? get() = formLiveData.value

    fun onFormData(formData: FormData) {
        // Setting value directly has to happen on the main thread under LiveData's rules.
        formLiveData.value = formData
    }

    fun observeFormData(owner: LifecycleOwner, observer: Observer<FormData>?) {
        formLiveData.removeObservers(owner)
        observer?.let {
            formLiveData.observe(owner, it)
        }
    }

    fun observeSubmission(owner: LifecycleOwner, observer: Observer<StateEvent>?) {
        submitForm.removeObservers(owner)
        observer?.let {
            submitForm.observe(owner, it)
        }
    }

    fun onSubmitForm(results: StateEvent){
        submitForm.value = results
    }

    fun observeLanguageChanges(owner: LifecycleOwner, observer: Observer<Pair<String, (Boolean, String) -> Unit>>?) {
        languageChange.removeObservers(owner)
        observer?.let {
            languageChange.observe(owner, it)
        }
    }

    /**
     * The String is the chosen language value; the callback takes hasOptions and data from whoever
     * handles the change.
     */
    fun onLanguageChanged(languageData: Pair<String, (Boolean, String) -> Unit>) {
        languageChange.value = languageData
    }
}
