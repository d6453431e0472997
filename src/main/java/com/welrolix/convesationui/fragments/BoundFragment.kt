/*
 * Base fragment that gets its view binding from the subclass in onCreateView and drops it in
 * onDestroyView. Reading binding outside that window throws, because of the !! check.
 */
package com.welrolix.convesationui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

abstract class BoundFragment<Binding: ViewBinding>: Fragment() {

    private var _binding: Binding? = null
    protected val binding get() = _binding!!

    /**
     * The activity the fragment is attached to, null while detached.
     */
    val lifecycleActivity: FragmentActivity? get() = activity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = getViewBinding(inflater, container)
        return binding.root
    }

    abstract fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): Binding

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the reference stops the fragment from holding on to destroyed views.
        _binding = null
    }
}
