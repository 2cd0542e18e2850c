/*
 * Adapts a Boolean callback to Runnable, invoking it with false each time it runs.
 */
package app.emoji

class CallbackRunnable(val callback: (Boolean) -> Unit): Runnable {
    override fun run() {
        callback.invoke(false)
    }
}
