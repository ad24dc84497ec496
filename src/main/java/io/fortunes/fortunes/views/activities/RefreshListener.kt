/*
 * Adapts a swipe-to-refresh gesture to the given function and ignores whatever it returns.
 */
package io.fortunes.fortunes.views.activities

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class RefreshListener(private val function: () -> Any): SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        function()
    }
}
