// Stand-in for the engine's method channel, written from the plug-in's calls alone.
package yb

/** The channel [name] on [messenger]. */
class j_2(private val messenger: Messenger, private val name: String) {
    /** Sets this channel's handler on the messenger; null clears it. */
    fun e(handler: c_2?) = messenger.setHandler(name, handler)

    interface c_2 {
        fun onMethodCall(call: i_2, result: d_2)
    }

    interface d_2 {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }
}
