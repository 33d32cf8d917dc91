/*
 * Binds the update controller to a screen's lifecycle. It starts a check when created and cancels
 * the controller when cleared. dialogOpen is Compose state, so UI reading it recomposes on open
 * and dismiss.
 */
package com.selvero.manfen.updates

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

class ApkUpdateViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * single throws unless exactly one channel matches the running package name.
     */
    val channel = ApkUpdateChannel.entries.single { it.packageName == application.packageName }
    internal val controller = ApkUpdateController(application, channel, viewModelScope)
    var dialogOpen by mutableStateOf(false)
        private set

    init {
        controller.checkOnStartup()
    }

    fun open() { dialogOpen = true }
    fun dismiss() { dialogOpen = false }

    override fun onCleared() {
        controller.cancel()
        super.onCleared()
    }
}
