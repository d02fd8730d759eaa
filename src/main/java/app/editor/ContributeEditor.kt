/*
 * Base class for the single-field contribution editors: each subclass supplies a layout id, binds
 * its inputs in bindView and turns them into an AddMissingDataRequest in buildState. attachTo
 * inflates the layout, lets the subclass bind it and adds it to a container; the lifecycle and
 * state hooks do nothing unless overridden.
 */
package app.editor

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import app.contribute.AddMissingDataFieldFragment
import app.contribute.AddMissingDataRequest
import app.model.MovieField
import java.lang.ref.WeakReference

abstract class ContributeEditor(context: Context?, val fragmentRef: WeakReference<AddMissingDataFieldFragment>, val missingDataField: MovieField) : View(context) {
    val separator = "|"

    /**
     * A single value is returned unchanged; otherwise values are joined with the separator and the
     * trailing one dropped, so [a, b] gives "a|b" and an empty list gives an empty string.
     */
    protected fun joinValues(values: ArrayList<String>) =
        if (values.size == 1) values[0]
        else {
            var v = ""
            values.forEach { v += it + separator }
            if (v.isNotEmpty()) {
                v = v.substring(0, v.length - 1)
            }
            v
        }

    protected abstract fun bindView(editorView: View)

    abstract fun getLayoutId(): Int

    abstract fun buildState(): AddMissingDataRequest

    open fun hasUnsavedChanges(): Boolean = false

    open fun onHidden() {}

    open fun onResumed() {}

    open fun onStart() {}

    open fun onSaveState(outState: Bundle) {

    }

    open fun onRestoreState(savedInstanceState: Bundle) {

    }

    open fun isOptional() = false

    fun attachTo(containerView: RelativeLayout) {
        // Inflated without a parent, so the layout params are set explicitly before the view is
        // added.
        val layout = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(getLayoutId(), null)

        bindView(layout)
        layout.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        containerView.addView(layout)
    }
}
