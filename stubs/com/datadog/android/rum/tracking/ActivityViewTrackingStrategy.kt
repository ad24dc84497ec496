// Stand-in for Datadog's Android SDK v1 (not served): tracks each activity as a RUM view.
package com.datadog.android.rum.tracking

class ActivityViewTrackingStrategy(val trackExtras: Boolean)
