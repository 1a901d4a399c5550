package cpumonitor

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tb.a_2
import yb.Messenger
import yb.i_2
import yb.j_2

/**
 * The start, not a test: plays the engine's part for the cpu_monitor plug-in under Robolectric and
 * prints what each call receives. Run it with `mvn -q test -Dtest=CpuMonitorExample`.
 */
@RunWith(RobolectricTestRunner::class)
class CpuMonitorExample {
    @Test
    fun run() {
        val messenger = Messenger()
        val binding = a_2.b_2(RuntimeEnvironment.getApplication(), messenger)
        val plugin = CpuMonitorPlugin()
        plugin.onAttachedToEngine(binding)
        for (method in listOf("getCpuInfo", "getSystemCpuInfo", "getPlatformVersion", "getBatteryLevel")) {
            send(messenger, method)
        }
        plugin.onDetachedFromEngine(binding)
        println("after detach:")
        send(messenger, "getCpuInfo")
    }

    private fun send(messenger: Messenger, method: String) =
        messenger.send("cpu_monitor", i_2(method), object : j_2.d_2 {
            override fun success(result: Any?) = println("$method -> success: $result")

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                println("$method -> error $errorCode: $errorMessage")

            override fun notImplemented() = println("$method -> not implemented")
        })
}
