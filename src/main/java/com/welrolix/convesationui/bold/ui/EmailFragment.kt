/*
 * Shows a frameless dialog asking for an email address, taking its prompt, button text and error
 * text from the form data in the activity-scoped ChatFormViewModel. OK validates the input, writes
 * it into the form's "email" field, publishes an accepted StateEvent and dismisses; Cancel
 * publishes canceled and dismisses. The view binding exists only between onCreateView and
 * onDestroyView.
 */
package com.welrolix.convesationui.bold.ui

import android.util.Log
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import com.garrilio.core.StateEvent
import com.welrolix.convesationui.R
import com.welrolix.convesationui.databinding.EmailFragmentBinding
import com.welrolix.sdkcore.utils.isEmail

class EmailFragment : DialogFragment(), FormPresenter {

    private val formViewModel: ChatFormViewModel by lazy {
        ViewModelProviders.of(activity!!).get(ChatFormViewModel::class.java)
    }

    private var _binding: EmailFragmentBinding? = null
    /**
     * Throws when read outside that window, while _binding is null.
     */
    private val binding get() = _binding!!

    override fun onStart() {
        super.onStart()
        dialog?.apply {
            window?.setWindowAnimations(R.style.DialogAnimation)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate so the style is in place before the dialog is created.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AlertDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        _binding = EmailFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        build()
    }

    override fun build() {

        binding.emailLabel.text = formViewModel.data?.getIntroMessage()

        binding.okBtn.run {
            text = formViewModel.data?.getSubmitButton()
            setOnClickListener { submit() }
        }

        binding.cancelBtn.setOnClickListener { cancel() }
        // Focus starts on the email field.
        binding.emailEdit.requestFocus()
    }

    private fun cancel() {
        formViewModel.onSubmitForm(StateEvent("canceled"))
        dismiss()
    }

    override fun submit() {

        // With no data, no chatForm or an invalid email, control reaches the log line and the
        // dialog stays open, showing the field error in the invalid case.
        formViewModel.data?.chatForm?.let {
            validate()?.let { value ->
                it.getFormField("email")?.setValue(value)
                formViewModel.onSubmitForm(StateEvent("accepted", data = it))
                dismiss()
                return
            }
        }
        Log.e("EmailForm", ">>> Something went wrong, form submission can't be done.")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Returns the text when isEmail accepts it; otherwise sets the field error from the form's
     * "api#email#error" string and returns null.
     */
    private fun validate() = binding.emailEdit.text.toString().takeIf { it.isEmail() } ?: run{
        binding.emailEdit.error = formViewModel.data?.getString("api#email#error")
        null
    }
}
