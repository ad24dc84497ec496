package io.fortunes.fortunes.views.activities

/**
 * Action used when inflating the navigation bar; it does nothing.
 */
object InflateNavigationBarAction : () -> Unit {
    /**
     * Kept empty on purpose; it is supplied where a callback is required.
     */
    override fun invoke() {
    }
}
