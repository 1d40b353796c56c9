package testing

import android.content.Context
import android.os.Looper
import app.database.DbHelper
import logout.BaseDialogFragment
import org.robolectric.Shadows.shadowOf
import sdk.core.MessagingSdk

/** Runs the main looper's due work until [condition] holds; fails naming [what] after [millis]. */
fun await(what: String, millis: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Runs the main looper's due work until [read] gives a value, and returns it; fails after [millis]. */
fun <T> waitFor(millis: Long = 15_000, read: () -> T?): T {
    val deadline = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        read()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

/** Logs the SDK out of [account] and waits for its answer, whichever it is. */
fun logOut(context: Context, account: String, appId: String = "com.dalribex") {
    var out = false
    MessagingSdk.logout(context, account, appId, object : BaseDialogFragment {
        override fun onSuccess() { out = true }
        override fun onFailure() { out = true }
    })
    await("logout") { out }
}

/** The database helper outlives the test's application: the next test starts with empty tables. */
fun emptyMessagingTables(context: Context) = DbHelper.getInstance(context).writableDatabase.run {
    listOf("conversations", "dialogs", "messages", "users", "files").forEach { delete(it, null, null) }
}
