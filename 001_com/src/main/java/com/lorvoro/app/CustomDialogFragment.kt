/*
 * Hosts a dialog made by a caller-supplied builder inside a DialogFragment and passes cancel and
 * dismiss events on to optional listeners. A caller creates the fragment through showDialog or
 * showFunctionDialog. These store the builder and add the fragment in a transaction committed with
 * state loss allowed. The fragment manager then calls onCreateDialog, which asks the builder for
 * the dialog. The builder and listeners live only in plain fields, so a fragment the system
 * recreates starts with none of them set.
 */
package com.lorvoro.app

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

class CustomDialogFragment : DialogFragment() {
    private var builder: DialogBuilder? = null
    private var cancelListener: DialogInterface.OnCancelListener? = null
    private var dismissListener: DialogInterface.OnDismissListener? = null

    // Sets one of DialogFragment's private state flags, ignoring any reflection failure.
    private fun setFragmentField(fieldName: String, value: Boolean) {
        try {
            val declaredField = DialogFragment::class.java.getDeclaredField(fieldName)
            declaredField.isAccessible = true
            declaredField.setBoolean(this, value)
        } catch (unused: Exception) {
        }
    }

    fun setDialogBuilder(builder: DialogBuilder?) {
        this.builder = builder
    }

    fun setOnCancelListener(onCancelListener: DialogInterface.OnCancelListener?) {
        this.cancelListener = onCancelListener
    }

    fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener?) {
        this.dismissListener = onDismissListener
    }

    /**
     * The cancel listener runs after DialogFragment's own cancel handling, and onDismiss below
     * follows the same order.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        this.cancelListener?.onCancel(dialog)
    }

    /**
     * Falls back to an empty Dialog on the fragment's context when no builder is set or the
     * builder returns null, because this method must return a non-null Dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = this.builder?.build(this)
        return if (dialog != null) {
            dialog
        } else {
            Dialog(requireContext())
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        this.dismissListener?.onDismiss(dialog)
    }

    /**
     * Sets the same two flags that DialogFragment.show sets before adding the fragment, but
     * commits with commitAllowingStateLoss. Showing after the host has saved its state therefore
     * does not throw, though the add can be lost if that state is later restored.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        setFragmentField("mDismissed", false)
        setFragmentField("mShownByMe", true)
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss()
    }

    interface DialogBuilder {
        fun build(fragment: CustomDialogFragment): Dialog?
    }

    companion object Factory {
        @JvmStatic
        fun showDialog(
            fragmentManager: FragmentManager,
            tag: String?,
            builder: DialogBuilder
        ): CustomDialogFragment {
            // Adds the fragment with its own transaction rather than through show, so the flags
            // that show sets by reflection are left as they are.
            val customDialogFragment = CustomDialogFragment()
            customDialogFragment.setDialogBuilder(builder)
            val beginTransaction = fragmentManager.beginTransaction()
            beginTransaction.add(customDialogFragment, tag)
            beginTransaction.commitAllowingStateLoss()
            return customDialogFragment
        }

        @JvmStatic
        fun showFunctionDialog(
            fragmentManager: FragmentManager,
            tag: String?,
            builder: (CustomDialogFragment) -> Dialog?
        ): CustomDialogFragment {
            // Wraps the lambda so it can be passed where a DialogBuilder is expected; the lambda
            // receives the fragment itself and may return null to get the empty fallback dialog.
            val functionDialogBuilder: FunctionDialogBuilder =
                FunctionDialogBuilder(builder)
            return showDialog(fragmentManager, tag, functionDialogBuilder)
        }

        private class FunctionDialogBuilder(private val function: (CustomDialogFragment) -> Dialog?) :
            DialogBuilder {
            override fun build(fragment: CustomDialogFragment): Dialog? {
                return this.function.invoke(fragment)
            }
        }
    }
}
