package com.valdetra.launcher11.style

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.valdetra.launcher11.R

/** Asks yes or no (removing an app from a list); [callback] gets the answer, false when cancelled. */
class ConfirmDialog(private val callback: (Boolean) -> Unit = {}) : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A re-created dialog has lost its callback, so it is not shown again.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_confirm, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.confirm_yes).setOnClickListener { answer(true) }
        view.findViewById<View>(R.id.confirm_no).setOnClickListener { answer(false) }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        callback(false)
    }

    private fun answer(yes: Boolean) {
        callback(yes)
        dismiss()
    }
}
