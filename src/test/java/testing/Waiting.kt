package testing

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the main looper until [condition] holds or [seconds] pass, then asserts it with [message].
 * Each round moves the looper's clock on by [step], or with a null step runs only what is due.
 */
fun waitUntil(step: Duration?, message: () -> String = { "" }, seconds: Int = 10, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (!condition() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).run { if (step == null) idle() else idleFor(step) }
        Thread.sleep(10)
    }
    assertTrue(message(), condition())
}
