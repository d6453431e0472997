/*
 * Shows a chat form whose fields come from the activity-scoped ChatFormViewModel. build reads the
 * current FormData, creates a FormFieldsAdapter, wires the submit button and the option-selection
 * listener, renders the fields, and keeps observing the view model so later data re-renders the
 * form. A language change is sent to the view model with a callback that hides the progress view
 * and passes the result back to the selection. Submitting publishes an accepted StateEvent and
 * pops the back stack, and leaving for good without submitting publishes canceled.
 */
package com.welrolix.convesationui.bold.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.garrilio.bold.boldchat.core.FormData
import com.garrilio.core.StateEvent
import com.welrolix.convesationui.R
import com.welrolix.convesationui.databinding.BoldFormBinding
import com.welrolix.convesationui.fragments.BoundFragment
import com.welrolix.sdkcore.utils.TextTagHandler
import com.welrolix.sdkcore.utils.hideKeyboard

class ChatForm : BoundFragment<BoldFormBinding>(), FormPresenter {

    companion object {
        /**
         * Only the exact string "EmailForm" gets an EmailFragment; any other value, including an
         * empty one, gets a ChatForm.
         */
        @JvmStatic
        fun create(formType: String) : Fragment = when (formType) {
            "EmailForm" -> EmailFragment()
            else -> ChatForm()
        }
    }

    /**
     * Scoped to the activity so it shares state with the code that feeds form data; activity!!
     * throws if this is read before the fragment is attached.
     */
    private val formViewModel: ChatFormViewModel by lazy {
        ViewModelProviders.of(activity!!)[ChatFormViewModel::class.java]
    }
    /**
     * Set in build only when form data and a context both exist; updateForm and the submit click
     * read it.
     */
    private lateinit var formFieldsAdapter: FormFieldsAdapter

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): BoldFormBinding =
            BoldFormBinding.inflate(inflater, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        build()
    }

    /**
     * Saves values the user already typed before the container is cleared and the fields are
     * rebuilt; it does nothing when there is no context.
     */
    private fun updateForm(data: FormData) = context?.run {
        formFieldsAdapter.saveFilledValues()
        binding.formFieldsContainer.removeAllViews()
        initBrandedFields(this, data)
    } ?: run{ }

    override fun build() {
        // With no data yet, only the observer below is registered here.
        formViewModel.data?.let {
            context?.let { context ->
                formFieldsAdapter = FormFieldsAdapter(it, context).apply {
                    frmConfiguration = formViewModel.configuration ?: FormConfiguration(context)
                }
                setListeners()
                initBrandedFields(context, it)

                // Pan mode keeps focused fields above the keyboard; onStop restores resize mode
                // when the form leaves.
                activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            }
        }

        // observeFormData drops this fragment's earlier observers first, so repeated build calls
        // don't stack them; LiveData also hands the current value to the new observer once the
        // fragment is started.
        formViewModel.observeFormData(this) {
            Log.i("ChatForm", "Got form data update")
            it?.let { updateForm(it) }
        }
    }

    private val selectionListener: SelectionListener = object : SelectionListener {
        override fun onSelectedOption(selectionSpec: SelectionSpec) {

            // Only the "language" field key has a handler; selections on other fields are ignored.
            when (selectionSpec.fieldKey) {
                "language" -> handleLanguageSelection(selectionSpec)
            }
        }
    }

    // Reacts only when a previous language was selected and the new one differs from it
    private fun handleLanguageSelection(selectionSpec: SelectionSpec) {

        // For example, with a previous "en" and a selected "fr", "fr" is passed on; a first
        // selection (prevOption null) or choosing "en" again gives null and nothing happens.
        selectionSpec.selectedOption.value.takeIf {
            val previous = selectionSpec.prevOption ?: return@takeIf false
            it != previous.value
        }?.let {
            binding.inProgress.visibility = View.VISIBLE
            // The callback hides the spinner and returns hasOptions and data to the selection,
            // whenever the view model's observer calls it.
            formViewModel.onLanguageChanged(it to { hasOptions, data ->
                binding.inProgress.visibility = View.GONE
                selectionSpec.onVerified(hasOptions, data)
            })
        }
    }

    private fun setListeners() {
        binding.formSubmitButton.run {

            // Focus landing on the button hides the soft keyboard for that view.
            setOnFocusChangeListener { v, hasFocus ->
                context?.let {
                    if (hasFocus) {
                        it.hideKeyboard(v)
                    }
                }
            }

            setOnClickListener {
                // submit runs only when the adapter's validate returns true.
                if (formFieldsAdapter.validate()) {
                    submit()
                }
            }
        }

        formFieldsAdapter.setOptionSelectionListener(selectionListener)
    }

    private fun initBrandedFields(context: Context, formData: FormData) {
        // The intro is shown as HTML only if it is non-empty and the form has more than one field;
        // with one field, or a null field list (counted as 0), the title is empty.
        binding.formTitle.text = formData.getIntroMessage().takeIf { it.isNotEmpty() && (formData.getFields()?.size ?: 0) > 1  }?.let {
            TextTagHandler.getSpannedHtml(it)
        } ?: ""

        binding.formSubmitButton.text = formData.getSubmitButton()

        formFieldsAdapter.createFields(context, binding.formFieldsContainer, R.id.form_submit_button)
    }

    /**
     * Set before the accepted event is sent, so onStop does not also send canceled.
     */
    private var isSubmitted = false
    override fun submit(){
        formViewModel.data?.chatForm?.let {
            isSubmitted = true
            formViewModel.onSubmitForm(StateEvent("accepted", data = it))
            fragmentManager?.let { fragmentManager ->
                fragmentManager.popBackStack()
                // Returning here skips the error log once the accepted event is sent and the form
                // is popped.
                return
            }
        }
        Log.e("ChatForm", ">>> Something went wrong, form submission can't be done.")
    }

    override fun onStop() {

        // Runs only when the fragment is leaving for good: isRemoving covers the back-stack pop,
        // isFinishing the activity closing; an ordinary stop sends nothing.
        if (isRemoving || activity?.isFinishing == true) {

            if (!isSubmitted) formViewModel.onSubmitForm(StateEvent("canceled"))
            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        super.onStop()
    }
}
