/*
 * Answers CPU statistic requests on Android. onMethodCall picks a branch by the request name and
 * replies with a map of readings, a version string, an error or notImplemented. collectCpuInfo
 * builds the map by calling one helper per field. Each helper tries several sources in turn: /proc
 * and /sys files, and shell commands such as top, ps and cat. When none of them gives a usable
 * number, it falls back to values derived from Build. The helpers share no state, but a /proc/stat
 * usage sample sleeps 100 ms, so a CPU request blocks the calling thread for at least that long
 * whenever that file is readable.
 */
package cpumonitor

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.BufferedReader
import java.io.FileReader
import java.io.InputStreamReader
import tb.a_2
import yb.i_2
import yb.j_2

/**
 * Implements a_2 for the attach and detach callbacks and j_2.c_2 for onMethodCall; every reading
 * is taken fresh on each request and nothing is cached between calls.
 */
class CpuMonitorPlugin : a_2, j_2.c_2 {
    /**
     * Set only in onAttachedToEngine; onDetachedFromEngine reads it, so a detach without a prior
     * attach throws UninitializedPropertyAccessException.
     */
    private lateinit var channel: j_2
    /**
     * Stays null until onAttachedToEngine runs; it is filled from the binding's a() value.
     */
    private var context: Context? = null

    override fun onAttachedToEngine(flutterPluginBinding: a_2.b_2) {
        // Built from the binding's b() value and the fixed name "cpu_monitor".
        channel = j_2(flutterPluginBinding.b(), "cpu_monitor")
        // Hands this object, whose onMethodCall does the work, to the channel's e;
        // onDetachedFromEngine passes null to the same method.
        channel.e(this)
        context = flutterPluginBinding.a()
    }

    override fun onDetachedFromEngine(binding: a_2.b_2) {
        channel.e(null)
    }

    /**
     * The string in call.a selects the branch, and every branch answers result exactly once,
     * either with success, error or notImplemented.
     */
    override fun onMethodCall(call: i_2, result: j_2.d_2) {
        when (call.a) {
            "getCpuInfo" -> {
                try {
                    result.success(collectCpuInfo())
                } catch (e: Exception) {
                    // An exception from collection is reported with code CPU_MONITOR_ERROR and its
                    // message as the detail, which may be null.
                    result.error("CPU_MONITOR_ERROR", "Failed to get CPU info", e.message)
                }
            }
            "getSystemCpuInfo" -> {
                try {
                    result.success(collectSystemCpuInfo())
                } catch (e: Exception) {
                    result.error("CPU_MONITOR_ERROR", "Failed to get system CPU info", e.message)
                }
            }
            "getPlatformVersion" -> {
                result.success("Android ${Build.VERSION.RELEASE}")
            }
            else -> {
                // Any request name other than the three above lands here.
                result.notImplemented()
            }
        }
    }

    /**
     * Every helper catches Exception itself and returns a fallback, so the returned map always
     * holds all five keys: usage as a Double from 0 to 100, cpuCount as an Int, both frequencies
     * as Double MHz, and the model as a String.
     */
    private fun collectCpuInfo(): Map<String, Any> {
        val cpuUsage = getCpuUsage()
        // Counts the processors available to the runtime at call time, so the value can differ
        // between calls.
        val cpuCount = Runtime.getRuntime().availableProcessors()
        val cpuModel = getCpuModel()
        val currentFreq = getCurrentFrequency()
        val maxFreq = getMaxFrequency()

        return mapOf(
            "cpuUsagePercentage" to cpuUsage,
            "cpuCount" to cpuCount,
            "currentFrequencyMHz" to currentFreq,
            "maxFrequencyMHz" to maxFreq,
            "cpuModel" to cpuModel
        )
    }

    /**
     * Gives the same map shape as getCpuInfo, but takes a fresh sample, so two requests made back
     * to back can report different usage.
     */
    private fun collectSystemCpuInfo(): Map<String, Any> {
        // 获取系统级别的CPU信息，与collectCpuInfo相同
        return collectCpuInfo()
    }

    /**
     * /proc/stat answers -1.0 when it can't be read, so only then does it fall through to top and
     * then to ps; a truly idle reading of 0.0 is kept. The order matters: /proc/stat goes first
     * because it needs no child process.
     */
    private fun getCpuUsage(): Double {
        // 使用多种方法获取CPU使用率
        return try {
            // 方法1: 尝试读取 /proc/stat
            val procStatUsage = getCpuUsageFromProcStat()
            // The >= test lets an idle 0.0 from /proc/stat through. That value covers the whole
            // system, whereas top and ps below measure only this process, so the meaning of the
            // number depends on which source answered.
            if (procStatUsage >= 0.0) {
                Log.d("CpuMonitor", "使用 /proc/stat 获取CPU使用率: ${procStatUsage}%")
                return procStatUsage
            }

            // 方法2: 尝试使用 top 命令
            val topUsage = getCpuUsageFromTop()
            // Here only a reading above zero counts; a 0.0 from top is treated like a failure and
            // falls through to ps.
            if (topUsage > 0.0) {
                Log.d("CpuMonitor", "使用 top 命令获取CPU使用率: ${topUsage}%")
                return topUsage
            }

            // 方法3: 尝试使用 ps 命令
            val psUsage = getCpuUsageFromPs()
            if (psUsage > 0.0) {
                Log.d("CpuMonitor", "使用 ps 命令获取CPU使用率: ${psUsage}%")
                return psUsage
            }

            // 如果所有方法都失败，返回0
            Log.w("CpuMonitor", "所有CPU监控方法都失败，返回0")
            0.0
        } catch (e: Exception) {
            Log.e("CpuMonitor", "CPU监控异常", e)
            0.0
        }
    }

    // 方法3: 使用 ps 命令
    private fun getCpuUsageFromPs(): Double {
        return try {
            val pid = android.os.Process.myPid()
            // Limits ps to this process's pid and asks only for the %cpu column, so the output is
            // a header followed by one value line.
            val process = Runtime.getRuntime().exec("ps -p $pid -o %cpu")
            val reader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))

            // 跳过标题行
            reader.readLine()
            // 读取CPU使用率行
            val cpuLine = reader.readLine()?.trim() ?: ""

            // The reader is closed and the process destroyed without waiting for it to exit.
            reader.close()
            process.destroy()

            if (cpuLine.isNotEmpty()) {
                // A line such as "  2.5" trims to 2.5. A value of 150.0 is clamped to 100.0, and
                // text that isn't a number throws, which the catch turns into 0.0.
                cpuLine.toDouble().coerceIn(0.0, 100.0)
            } else {
                0.0
            }
        } catch (e: Exception) {
            0.0
        }
    }

    // 方法2: 使用 top 命令
    private fun getCpuUsageFromTop(): Double {
        return try {
            // Runs a single top iteration for this process's pid; the output is parsed below by
            // position.
            val process = Runtime.getRuntime().exec("top -n 1 -p ${android.os.Process.myPid()}")
            val reader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))

            var line: String?
            var lineCount = 0
            var cpuUsage = 0.0

            while (reader.readLine().also { line = it } != null) {
                // Lines one to six are skipped as headers, and after that any line containing the
                // pid as text is a candidate.
                lineCount++
                // 找到包含当前进程PID的行
                if (lineCount > 6 && line?.contains("${android.os.Process.myPid()}") == true) {
                    // Splits on runs of whitespace, so parts[8] is the ninth column; a line with
                    // fewer than nine fields is passed over and reading goes on.
                    val parts = line!!.trim().split("\\s+".toRegex())
                    if (parts.size >= 9) {
                        try {
                            // 首先尝试第9列
                            cpuUsage = parts[8].replace("%", "").toDouble()
                        } catch (e: NumberFormatException) {
                            // 尝试各种可能的CPU使用率列
                            for (i in 8..minOf(parts.size - 1, 12)) {
                                try {
                                    // Checks indexes 8 up to the smaller of the last index and 12,
                                    // and keeps the first number that lies between 0 and 100. For
                                    // example, with 10 fields only indexes 8 and 9 are tried.
                                    val value = parts[i].replace("%", "").toDouble()
                                    if (value >= 0 && value <= 100) {
                                        cpuUsage = value
                                        break
                                    }
                                } catch (e: NumberFormatException) {
                                    // 继续尝试下一个值
                                }
                            }
                            // 继续读取后续行
                            continue
                        }
                        // Reached only when the ninth column parsed, so reading stops there. The
                        // scan path instead continues, and a later matching line can replace its
                        // value.
                        break
                    }
                }
            }

            reader.close()
            process.destroy()

            // No matching line leaves cpuUsage at 0.0, which getCpuUsage treats as a failure of
            // this method.
            cpuUsage.coerceIn(0.0, 100.0)
        } catch (e: Exception) {
            0.0
        }
    }

    private fun getCpuUsageFromProcStat(): Double {
        return try {
            // Only the first line is read; it must start with "cpu " and its trailing space, so
            // the per-core lines such as cpu0 are never used here.
            val reader = BufferedReader(FileReader("/proc/stat"))
            val line = reader.readLine()
            reader.close()

            if (line != null && line.startsWith("cpu ")) {
                // For example, "cpu  10 0 5 85" splits into ["cpu", "10", "0", "5", "85"]. At
                // least user, nice, system and idle are required, and missing iowait, irq or
                // softirq fields count as 0.
                val values = line.split("\\s+".toRegex())
                if (values.size >= 5) {
                    val user = values[1].toLong()
                    val nice = values[2].toLong()
                    val system = values[3].toLong()
                    val idle = values[4].toLong()
                    val iowait = if (values.size > 5) values[5].toLong() else 0L
                    val irq = if (values.size > 6) values[6].toLong() else 0L
                    val softirq = if (values.size > 7) values[7].toLong() else 0L

                    // Fields after softirq are not added, so they count toward neither busy nor
                    // idle time.
                    val totalCpuTime1 = user + nice + system + idle + iowait + irq + softirq
                    // iowait is counted as idle, so time spent waiting on I/O does not raise the
                    // usage figure.
                    val idleTime1 = idle + iowait

                    // 等待一段时间后再次读取以计算使用率
                    Thread.sleep(100)

                    // The second sample repeats the same parse 100 ms later; any failure there
                    // also yields -1.0.
                    val reader2 = BufferedReader(FileReader("/proc/stat"))
                    val line2 = reader2.readLine()
                    reader2.close()

                    if (line2 != null && line2.startsWith("cpu ")) {
                        val values2 = line2.split("\\s+".toRegex())
                        if (values2.size >= 5) {
                            val user2 = values2[1].toLong()
                            val nice2 = values2[2].toLong()
                            val system2 = values2[3].toLong()
                            val idle2 = values2[4].toLong()
                            val iowait2 = if (values2.size > 5) values2[5].toLong() else 0L
                            val irq2 = if (values2.size > 6) values2[6].toLong() else 0L
                            val softirq2 = if (values2.size > 7) values2[7].toLong() else 0L

                            val totalCpuTime2 = user2 + nice2 + system2 + idle2 + iowait2 + irq2 + softirq2
                            val idleTime2 = idle2 + iowait2

                            val totalDiff = totalCpuTime2 - totalCpuTime1
                            val idleDiff = idleTime2 - idleTime1

                            if (totalDiff > 0) {
                                // Both samples are cumulative ticks since boot, so only the
                                // differences mean anything. Example: totalDiff 400 and idleDiff
                                // 300 give (400 - 300) / 400 * 100 = 25.0. A totalDiff of 0
                                // returns -1.0 instead of dividing by zero.
                                val cpuUsage = ((totalDiff - idleDiff).toDouble() / totalDiff) * 100
                                // The clamp keeps the result in 0 to 100, for example when
                                // idleDiff exceeds totalDiff.
                                cpuUsage.coerceIn(0.0, 100.0)
                            } else {
                                -1.0
                            }
                        } else {
                            -1.0
                        }
                    } else {
                        -1.0
                    }
                } else {
                    -1.0
                }
            } else {
                -1.0
            }
        } catch (e: Exception) {
            -1.0
        }
    }

    /**
     * Returns the first "Hardware" line found in /proc/cpuinfo, and otherwise builds a name from
     * Build fields. If none of that works, it returns the fixed "Android Device CPU".
     */
    private fun getCpuModel(): String {
        // 读取真实CPU厂商和型号信息
        try {
            // 首先尝试从 /proc/cpuinfo 获取真实信息
            val process = Runtime.getRuntime().exec("cat /proc/cpuinfo")
            val reader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))
            var line: String?

            while (reader.readLine().also { line = it } != null) {
                // A "Hardware" line without a colon is skipped and scanning goes on. For
                // "Hardware\t: Foo" the result is "Foo", and any text after a second colon is
                // dropped.
                if (line!!.startsWith("Hardware")) {
                    val parts = line!!.split(":")
                    if (parts.size >= 2) {
                        reader.close()
                        process.destroy()
                        return parts[1].trim()
                    }
                }
            }
            reader.close()
            process.destroy()
        } catch (e: Exception) {
            // A failure here is only printed; control falls through to the Build-based name.
            e.printStackTrace()
        }

        // 备用方案：使用Build信息
        return try {
            val hardware = Build.HARDWARE
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL

            // 根据硬件信息判断是否为模拟器
            when {
                // The emulator test uses case-sensitive substring checks on Build.HARDWARE; any
                // other device yields manufacturer and model joined with a space and " CPU".
                hardware.contains("ranchu") || hardware.contains("goldfish") || hardware.contains("qemu") -> "Android Emulator CPU"
                else -> "$manufacturer $model CPU"
            }
        } catch (e: Exception) {
            "Android Device CPU"
        }
    }

    /**
     * Tries three sources in order and returns the first positive value in MHz, falling back to
     * getDefaultCurrentFrequency.
     */
    private fun getCurrentFrequency(): Double {
        // 读取真实的当前CPU频率
        try {
            // 首先尝试读取当前CPU频率
            val process = Runtime.getRuntime().exec("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq")
            val reader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))
            val line = reader.readLine()
            reader.close()
            process.destroy()

            if (line != null) {
                // The sysfs file holds kHz, so 1804800 becomes 1804.8 MHz. Text that isn't a
                // number throws, which skips both later sources and goes straight to the default.
                val frequency = line.trim().toDouble() / 1000.0 // 转换为MHz
                if (frequency > 0) {
                    return frequency
                }
            }

            // 备用方案：尝试从 /proc/cpuinfo 读取 cpu MHz
            val process2 = Runtime.getRuntime().exec(arrayOf("sh", "-c", "cat /proc/cpuinfo | grep 'cpu MHz' | head -1"))
            val reader2 = BufferedReader(InputStreamReader(process2.inputStream, Charsets.UTF_8))
            val line2 = reader2.readLine()
            reader2.close()
            process2.destroy()

            if (line2 != null && line2.contains(":")) {
                val parts = line2.split(":")
                if (parts.size >= 2) {
                    // The cpu MHz line is already in MHz, so no division is done; "cpu MHz :
                    // 1800.000" gives 1800.0.
                    val frequency = parts[1].trim().toDouble()
                    if (frequency > 0) {
                        return frequency
                    }
                }
            }

            // 再次备用方案：尝试其他方法获取频率
            val process3 = Runtime.getRuntime().exec(arrayOf("sh", "-c", "cat /sys/devices/system/cpu/cpu*/cpufreq/scaling_cur_freq | head -1"))
            // The shell expands cpu* over every core directory, and head keeps the first line
            // printed, from the first core whose file can be read.
            val reader3 = BufferedReader(InputStreamReader(process3.inputStream, Charsets.UTF_8))
            val line3 = reader3.readLine()
            reader3.close()
            process3.destroy()

            if (line3 != null) {
                val frequency = line3.trim().toDouble() / 1000.0 // 转换为MHz
                if (frequency > 0) {
                    return frequency
                }
            }
        } catch (e: Exception) {
            // Any exception from any of the three attempts ends the search, and the default is
            // used.
            e.printStackTrace()
        }

        // 如果所有方法都失败，使用默认值
        return getDefaultCurrentFrequency()
    }

    /**
     * Default MHz values, chosen with the same case-sensitive emulator substrings that getCpuModel
     * uses.
     */
    private fun getDefaultCurrentFrequency(): Double {
        // 根据硬件信息提供默认当前频率
        return try {
            val hardware = Build.HARDWARE
            when {
                hardware.contains("ranchu") -> 1800.0 // Android模拟器
                hardware.contains("goldfish") -> 1800.0
                hardware.contains("qemu") -> 1800.0
                else -> 2000.0 // 通用默认当前频率
            }
        } catch (e: Exception) {
            2000.0 // 默认值
        }
    }

    /**
     * Default maximum MHz values, chosen by the same Build.HARDWARE test as the current-frequency
     * defaults.
     */
    private fun getDefaultMaxFrequency(): Double {
        // 根据硬件信息提供默认最大频率
        return try {
            val hardware = Build.HARDWARE
            when {
                hardware.contains("ranchu") -> 2400.0 // Android模拟器
                hardware.contains("goldfish") -> 2400.0
                hardware.contains("qemu") -> 2400.0
                else -> 3000.0 // 通用默认值
            }
        } catch (e: Exception) {
            3000.0 // 默认值
        }
    }

    /**
     * Follows the same three-step order as getCurrentFrequency, but reads scaling_max_freq and
     * takes the largest cpu MHz entry.
     */
    private fun getMaxFrequency(): Double {
        // 读取真实的CPU最大频率
        try {
            // 首先尝试读取CPU最大频率
            val process = Runtime.getRuntime().exec("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq")
            val reader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))
            val line = reader.readLine()
            reader.close()
            process.destroy()

            if (line != null) {
                // kHz to MHz, as in getCurrentFrequency; a value of 0 or less moves on to the next
                // source.
                val frequency = line.trim().toDouble() / 1000.0 // 转换为MHz
                if (frequency > 0) {
                    return frequency
                }
            }

            // 备用方案：尝试读取/proc/cpuinfo中的最大频率
            val process2 = Runtime.getRuntime().exec(arrayOf("sh", "-c", "cat /proc/cpuinfo | grep 'cpu MHz' | sort -t: -k2 -n | tail -1"))
            // Takes the last line after a numeric sort on the value after ':' in the "cpu MHz" lines.
            val reader2 = BufferedReader(InputStreamReader(process2.inputStream, Charsets.UTF_8))
            val line2 = reader2.readLine()
            reader2.close()
            process2.destroy()

            if (line2 != null && line2.contains(":")) {
                val parts = line2.split(":")
                if (parts.size >= 2) {
                    // The cpuinfo value is already MHz; a value that isn't a number throws and
                    // skips straight to the default.
                    val frequency = parts[1].trim().toDouble()
                    if (frequency > 0) {
                        return frequency
                    }
                }
            }

            // 再次备用方案：尝试其他方法获取频率
            val process3 = Runtime.getRuntime().exec(arrayOf("sh", "-c", "cat /sys/devices/system/cpu/cpu*/cpufreq/scaling_max_freq | head -1"))
            val reader3 = BufferedReader(InputStreamReader(process3.inputStream, Charsets.UTF_8))
            val line3 = reader3.readLine()
            reader3.close()
            process3.destroy()

            if (line3 != null) {
                val frequency = line3.trim().toDouble() / 1000.0 // 转换为MHz
                if (frequency > 0) {
                    return frequency
                }
            }
        } catch (e: Exception) {
            // Only printed; control then falls through to getDefaultMaxFrequency.
            e.printStackTrace()
        }

        // 如果所有方法都失败，使用默认值
        return getDefaultMaxFrequency()
    }
}
