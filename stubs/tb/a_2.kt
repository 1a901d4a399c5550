// Stand-in for the engine's plug-in interface, written from the plug-in's calls alone: the engine
// itself is not here, and whoever plays its part builds the binding and attaches the plug-in.
package tb

import android.content.Context
import yb.Messenger

interface a_2 {
    fun onAttachedToEngine(flutterPluginBinding: b_2)

    fun onDetachedFromEngine(binding: b_2)

    /** What the engine hands a plug-in: [a] the application Context, [b] the messenger. */
    class b_2(private val context: Context, private val messenger: Messenger) {
        fun a(): Context = context

        fun b(): Messenger = messenger
    }
}
