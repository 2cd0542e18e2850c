// Stands in for Fabric Answers (com.crashlytics.android.answers), which no registry serves: custom
// events are written to logcat instead of the analytics service.
package com.crashlytics.android.answers

import android.util.Log
import io.fabric.sdk.android.Kit

class CustomEvent(val name: String) {
    val attributes = linkedMapOf<String?, String?>()

    fun putCustomAttribute(key: String?, value: String?): CustomEvent {
        attributes[key] = value
        return this
    }
}

class Answers : Kit() {
    fun logCustom(event: CustomEvent) {
        Log.i("Answers", "${event.name} ${event.attributes}")
    }

    companion object {
        private val instance = Answers()

        @JvmStatic
        fun getInstance(): Answers = instance
    }
}
