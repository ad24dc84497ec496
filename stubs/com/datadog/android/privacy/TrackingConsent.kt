// Stand-in for Datadog's Android SDK v1 (not served): the user's tracking consent.
package com.datadog.android.privacy

/**
 * Only GRANTED here; the SDK also has NOT_GRANTED and PENDING.
 */
enum class TrackingConsent { GRANTED }
