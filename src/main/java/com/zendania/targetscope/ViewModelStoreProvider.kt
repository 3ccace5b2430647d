/*
 * Exposes the activity's ViewModel store through a no-argument function call, read each time it is
 * invoked.
 */
package com.zendania.targetscope

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private class ViewModelStoreProvider(private val activity: ComponentActivity) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
