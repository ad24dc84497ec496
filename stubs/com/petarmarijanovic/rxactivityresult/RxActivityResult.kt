// Stand-in for RxActivityResult (not served): starts an activity for its result through the
// activity's own result API and gives the result as an RxJava single. Made in onCreate, as the
// result API asks.
package com.petarmarijanovic.rxactivityresult

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import io.reactivex.Single
import io.reactivex.SingleEmitter

data class ActivityResult(val resultCode: Int, val data: Intent?)

class RxActivityResult(activity: ComponentActivity) {
    private var pending: SingleEmitter<ActivityResult>? = null

    private val launcher =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            pending?.onSuccess(ActivityResult(it.resultCode, it.data))
            pending = null
        }

    fun start(intent: Intent): Single<ActivityResult> = Single.create { emitter ->
        pending = emitter
        launcher.launch(intent)
    }
}
