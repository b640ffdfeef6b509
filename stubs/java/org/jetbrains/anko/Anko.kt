// Stand-in for the Anko library (org.jetbrains.anko), which no registry serves: the async helpers
// (doAsync on a background thread, uiThread on the main looper) and the intent helpers (sendSMS,
// makeCall, email, browse) the app calls.
package org.jetbrains.anko

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** The receiver of a doAsync block: holds the caller weakly, as uiThread hands it back. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "anko-async").apply { isDaemon = true }
}

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/** Runs task on a background thread with this as the weakly held receiver. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit<Unit> {
        try {
            context.task()
        } catch (e: Throwable) {
            Log.e("Anko", "doAsync task failed", e)
            throw e
        }
    }
}

/**
 * Runs f with the receiver on the main thread: at once when already there, otherwise posted to
 * the main looper. Returns false (and runs nothing) once the receiver has been collected.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val receiver = weakRef.get() ?: return false
    if (Looper.myLooper() == Looper.getMainLooper()) {
        f(receiver)
    } else {
        mainHandler.post { f(receiver) }
    }
    return true
}

private fun Context.startIntent(intent: Intent): Boolean {
    return try {
        startActivity(intent)
        true
    } catch (e: Exception) {
        false
    }
}

/** Opens the SMS composer (ACTION_SENDTO smsto:) for number with text as the body. */
fun Context.sendSMS(number: String, text: String = ""): Boolean {
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$number"))
    intent.putExtra("sms_body", text)
    return startIntent(intent)
}

/** Calls number (ACTION_CALL tel:). */
fun Context.makeCall(number: String): Boolean {
    return startIntent(Intent(Intent.ACTION_CALL, Uri.parse("tel:$number")))
}

/** Opens the mail composer (ACTION_SENDTO mailto:) addressed to email. */
fun Context.email(email: String): Boolean {
    // Anko's email also takes a subject and a body text; here the intent carries only the address.
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
    intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
    return startIntent(intent)
}

/** Opens url (ACTION_VIEW). */
fun Context.browse(url: String): Boolean {
    // Anko's browse also takes newTask to add FLAG_ACTIVITY_NEW_TASK; here that flag is never set.
    return startIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
