/*
 * Wraps an activity so that its default ViewModel factory is fetched through a no-argument
 * function call each time it is invoked.
 */
package com.zendania.targetscope

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

private class DefaultViewModelFactoryProvider(private val activity: ComponentActivity) :
    Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
