/*
 * Shows errors on the views of an activity, always posting the work through runOnUiThread, so
 * callers may run on any thread. Field errors find a view by its FieldID and use the platform
 * EditText error or CustomEditText's own error display. Popups go through a NotificationPopup that
 * is found by id on first use and then kept. The resource-id overloads resolve their strings, then
 * delegate to the String versions.
 */
package br.com.evdalor.toolkit.presentation.view

import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.EditText

import br.com.evdalor.toolkit.domain.entity.FieldID
import br.com.evdalor.toolkit.domain.entity.NotificationPopupSeverity

/**
 * Wrapper of entity parameters which are used to represent a single ErrorView UI element.
 */
class ErrorView(
    private val notificationPopupID: Int,
    private val context: AppCompatActivity
) {

    /**
     * Stays null until the first getNotificationPopup call; after that it holds the found view.
     */
    private var notificationPopup : NotificationPopup? = null

    fun setFieldError(fieldID: FieldID, message: String) {
        this.context.runOnUiThread {
            val field = this.context.findViewById<View>(fieldID.ID)
            // Only one branch can match, since CustomEditText is a LinearLayout, not an EditText;
            // any other view, or an id not found, is ignored.
            if (field is EditText) field.error = message
            if (field is CustomEditText) field.setError(message)
        }
    }

    fun setFieldError(fieldID: FieldID, message: Int) {
        this.context.runOnUiThread {
            setFieldError(
                fieldID = fieldID,
                message = context.getString(message)
            )
        }
    }

    fun showPopup(severity: NotificationPopupSeverity, title: String, message: String) {
        this.context.runOnUiThread {
            getNotificationPopup().show(severity, title, message)
        }
    }

    fun showPopup(severity: NotificationPopupSeverity, title: Int, message: Int) {
        this.context.runOnUiThread {
            showPopup(
                severity = severity,
                title = this.context.getString(title),
                message = this.context.getString(message)
            )
        }
    }

    fun hidePopup() {
        this.context.runOnUiThread {
            getNotificationPopup().hide()
        }
    }

    private fun getNotificationPopup(): NotificationPopup {
        // A null lookup is not kept, so the !! below throws and the next call searches again.
        if (this.notificationPopup == null) this.notificationPopup = this.context.findViewById(notificationPopupID)
        return this.notificationPopup!!
    }
}
