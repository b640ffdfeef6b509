/*
 * Shows alert dialogs and reports the user's answer as a stream. showDialog sends INFO requests to
 * createDialog, which shows an AlertDialog and returns a PublishSubject fed by its listeners.
 * Other dialog types, snack bars and notifications throw NotImplementedError.
 */
package br.com.evdalor.toolkit.presentation.view

import android.content.Context
import android.support.v7.app.AlertDialog

import br.com.evdalor.toolkit.core.util.InvalidData
import br.com.evdalor.toolkit.presentation.view.contract.NotificationManager

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class NotificationManagerImpl(val context: Context): NotificationManager {

    override fun showDialog(
            type: NotificationManager.DialogType,
            isDismissible: Boolean,
            title: Int,
            titleString: String,
            message: Int,
            messageString: String,
            positiveButtonLabel: Int,
            negativeButtonLabel: Int
    ): PublishSubject<NotificationManager.DialogResponse> {

        return when (type) {
            NotificationManager.DialogType.INFO -> createDialog(isDismissible, title, titleString, message, messageString, positiveButtonLabel, negativeButtonLabel)
            else -> throw NotImplementedError()
        }
    }

    private fun createDialog(
        isDismissible: Boolean,
        title: Int,
        titleString: String,
        message: Int,
        messageString: String,
        positiveButtonLabel: Int,
        negativeButtonLabel: Int
    ): PublishSubject<NotificationManager.DialogResponse> {
        // Emissions come only from later user actions, so subscribing right after the call misses
        // nothing; the subject never completes.
        val subject = PublishSubject.create<NotificationManager.DialogResponse>()

        // Each text uses the resource id unless InvalidData.isInvalid flags it, then the plain
        // string: an invalid title id with titleString "Error" shows "Error". The positive button
        // is added in every case.
        var builder = AlertDialog.Builder(context)
                .setTitle(if (!InvalidData.isInvalid(title)) context.getString(title) else titleString)
                .setMessage(if (!InvalidData.isInvalid(message)) context.getString(message) else messageString)
                .setCancelable(isDismissible)
                .setPositiveButton(context.getString(positiveButtonLabel)) { _, _ -> subject.onNext(NotificationManager.DialogResponse.ACCEPT) }

        // The negative button appears only when its label id is valid.
        if (!InvalidData.isInvalid(negativeButtonLabel)) builder.setNegativeButton(context.getString(negativeButtonLabel)) { _, _ -> subject.onNext(NotificationManager.DialogResponse.CANCEL) }
        // Runs on any close, including after a button tap, so ACCEPT or CANCEL is followed by
        // DISMISS.
        builder.setOnDismissListener { subject.onNext(NotificationManager.DialogResponse.DISMISS) }
                .show()

        return subject
    }

    override fun showSnackBar(): Observable<NotificationManager.DialogResponse> {
        throw NotImplementedError()
    }

    override fun showNotification(): Observable<NotificationManager.DialogResponse> {
        throw NotImplementedError()
    }
}
