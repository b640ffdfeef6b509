/*
 * Shows a non-cancelable loading spinner while a TaskCoupler task runs. doOnStart attaches a
 * LoadingDialogFragment over the activity content and doOnFinish removes that same instance, so
 * start must come before finish.
 */
package br.com.evdalor.toolkit.presentation.view

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import br.com.evdalor.tookit.R
import br.com.evdalor.toolkit.core.components.TaskCoupler

import io.reactivex.functions.Action

/** Default view that should be bound with [TaskCoupler]. It shows a loading spinner between two pre defined stages.
 *
 * @property fragmentManager: fragment manager used to register the loading dialog
 * */
class LoadingView(
        val fragmentManager: FragmentManager
) : TaskCoupler() {

    /**
     * One instance is kept for the view's life, so every start and finish acts on the same
     * fragment.
     */
    private var dialog = LoadingDialogFragment()

    /** @see [TaskCoupler] */
    override fun doOnStart(): Action = Action {
        // The visibility check keeps a repeated start from adding the shown fragment twice;
        // commitNow applies the change before the action returns.
        if (!dialog.isVisible) fragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(android.R.id.content, dialog)
                .commitNow()
    }

    /** @see [TaskCoupler] */
    override fun doOnFinish(): Action = Action {
        fragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .remove(dialog)
                .commitNow()
    }

    /**
     * Fragment that shows the loading spinner.
     * */
    class LoadingDialogFragment : DialogFragment() {

        override fun onCreate(savedInstanceState: Bundle?) {
            // Set before super.onCreate so back presses and outside touches cannot dismiss the
            // spinner.
            isCancelable = false
            super.onCreate(savedInstanceState)
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
                = inflater.inflate(R.layout.loading_notification_view, container, false)

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog = super.onCreateDialog(savedInstanceState)
            // Drops the title bar so only the spinner layout shows.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            return dialog
        }
    }
}
