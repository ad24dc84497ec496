// Stand-in for Datadog's Android SDK v1 (not served): the app-wide RUM monitor, which records
// nothing.
package com.datadog.android.rum

object GlobalRum {
    private var monitor: RumMonitor? = null

    fun registerIfAbsent(monitor: RumMonitor): Boolean {
        if (this.monitor != null) return false
        this.monitor = monitor
        return true
    }

    fun isRegistered(): Boolean = monitor != null
}

class RumMonitor private constructor() {
    class Builder {
        fun build() = RumMonitor()
    }
}
