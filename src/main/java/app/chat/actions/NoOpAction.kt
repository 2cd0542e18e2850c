/*
 * A shared callback that does nothing, for places that require an action.
 */
package app.chat.actions

object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
