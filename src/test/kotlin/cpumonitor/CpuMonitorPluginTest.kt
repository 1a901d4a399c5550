/*
 * Attaches CpuMonitorPlugin to a stub Messenger before each test, sends method calls on
 * "cpu_monitor", and checks how each is answered. The CPU calls must return a map with exactly
 * five keys and plausible readings, an unknown method must be not implemented, and after detach
 * the channel has no handler.
 */
package cpumonitor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tb.a_2
import yb.Messenger
import yb.i_2
import yb.j_2

@RunWith(RobolectricTestRunner::class)
class CpuMonitorPluginTest {
    private val messenger = Messenger()
    private val plugin = CpuMonitorPlugin()
    /**
     * Filled by attach before each test; detach needs the same binding object.
     */
    private lateinit var binding: a_2.b_2

    @Before
    fun attach() {
        binding = a_2.b_2(RuntimeEnvironment.getApplication(), messenger)
        plugin.onAttachedToEngine(binding)
    }

    /** Sends [method] on "cpu_monitor" and returns how it was answered and with what. */
    private fun call(method: String): Pair<String, Any?> {
        // The stub Messenger calls the handler on this thread, so a synchronous answer sets reply
        // before send returns; if no callback fires, the `!!` below throws.
        var reply: Pair<String, Any?>? = null
        messenger.send("cpu_monitor", i_2(method), object : j_2.d_2 {
            override fun success(result: Any?) { reply = "success" to result }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                // Only the error code is kept, so error assertions compare against the code alone.
                reply = "error" to errorCode
            }

            override fun notImplemented() { reply = "notImplemented" to null }
        })
        return reply!!
    }

    /**
     * The exact key set that both CPU methods must answer; extra or missing keys fail the equality
     * checks.
     */
    private val keys = setOf("cpuUsagePercentage", "cpuCount", "currentFrequencyMHz", "maxFrequencyMHz", "cpuModel")

    @Test
    fun getCpuInfoAnswersReadingsOfThisMachine() {
        val (kind, value) = call("getCpuInfo")
        assertEquals("success", kind)
        val info = value as Map<*, *>
        assertEquals(keys, info.keys)
        assertEquals(Runtime.getRuntime().availableProcessors(), info["cpuCount"])
        // The reading is a percentage, so it must lie in 0.0 to 100.0 inclusive.
        assertTrue((info["cpuUsagePercentage"] as Double) in 0.0..100.0)
        assertTrue(info["currentFrequencyMHz"] as Double > 0)
        assertTrue(info["maxFrequencyMHz"] as Double > 0)
        assertTrue((info["cpuModel"] as String).isNotBlank())
    }

    @Test
    fun getSystemCpuInfoAnswersTheSameKeys() {
        val (kind, value) = call("getSystemCpuInfo")
        assertEquals("success", kind)
        assertEquals(keys, (value as Map<*, *>).keys)
    }

    @Test
    fun attachedPluginAnswersPlatformVersion() {
        assertEquals("success" to "Android 15", call("getPlatformVersion"))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("notImplemented" to null, call("getBatteryLevel"))
    }

    @Test
    fun detachLeavesTheChannelWithoutHandler() {
        plugin.onDetachedFromEngine(binding)
        // The stub answers NO_HANDLER only when no handler is set for the channel, so this fails
        // unless detaching cleared the handler.
        assertEquals("error" to Messenger.NO_HANDLER, call("getPlatformVersion"))
    }
}
