// Stands in for Fabric's kit loader (io.fabric.sdk.android), which no registry serves: the kits
// need no start-up here, so with() only keeps them.
package io.fabric.sdk.android

import android.content.Context

open class Kit

object Fabric {
    val kits = mutableListOf<Kit>()

    @JvmStatic
    fun with(context: Context, vararg kits: Kit): Fabric {
        this.kits.addAll(kits)
        return this
    }
}
