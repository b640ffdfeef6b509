/*
 * Defines the presentation contract for prompting the user. A caller picks a DialogType and gives
 * each text either as a resource id or as a string, with the unused id left InvalidData.INVALID.
 * It then subscribes to the returned stream to learn the DialogResponse. Because showDialog
 * returns a PublishSubject, a subscriber that attaches after an answer was emitted does not
 * receive that answer.
 */
package br.com.evdalor.toolkit.presentation.view.contract

import br.com.evdalor.toolkit.core.util.InvalidData

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Contract for the ways of notifying the user: dialogs, snack bars and notifications. Each one
 * answers with the [DialogResponse]s the user gives.
 *
 * @see br.com.evdalor.toolkit.presentation.view.NotificationManagerImpl
 */
interface NotificationManager {

    enum class DialogType {
        INFO,
        WARNING,
        ERROR
    }

    enum class DialogResponse {
        ACCEPT,
        CANCEL,
        DISMISS
    }

    /**
     * Shows a dialog of the given [type]. Title and message are each given either as a resource id
     * or, with the id left [InvalidData.INVALID], as a string. Without a negative label the dialog
     * has only the positive button.
     */
    fun showDialog(
            type: DialogType,
            isDismissible: Boolean,
            title: Int = InvalidData.INVALID.int,
            titleString: String = "",
            message: Int = InvalidData.INVALID.int,
            messageString: String = "",
            positiveButtonLabel: Int,
            negativeButtonLabel: Int = InvalidData.INVALID.int
    ): PublishSubject<DialogResponse>

    /**
     * It takes no arguments, so the content shown is fixed by the implementation.
     */
    fun showSnackBar(): Observable<DialogResponse>

    fun showNotification(): Observable<DialogResponse>
}
