// Stand-in for the engine's messenger: it keeps each channel's handler and delivers the host's
// calls to it, with no engine, isolate or thread behind it.
package yb

class Messenger {
    private val handlers = HashMap<String, j_2.c_2>()

    fun setHandler(channel: String, handler: j_2.c_2?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Delivers [call] to the handler of [channel]; with none, [result] gets the error NO_HANDLER. */
    fun send(channel: String, call: i_2, result: j_2.d_2) {
        val handler = handlers[channel]
            ?: return result.error(NO_HANDLER, "No handler on channel $channel", null)
        handler.onMethodCall(call, result)
    }

    companion object {
        const val NO_HANDLER = "NO_HANDLER"
    }
}
