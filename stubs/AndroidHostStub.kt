// Stand-in for the part of Android (the host) that Robolectric only records: the service that the
// app starts with startForegroundService is created and started, its binder handed to the app's
// bindService connections, and stopService destroys it, and with it each binding, as Android does.
// Not part of the app.
package com.example.easy_rtk_connect.stubs

import android.app.Application
import android.content.ComponentName
import android.content.ServiceConnection
import com.example.easy_rtk_connect.RtkService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class AndroidHostStub(private val app: Application) {
    private var controller: ServiceController<RtkService>? = null
    private val component = ComponentName(app, RtkService::class.java)
    // Bindings that died with the service: they get no later service until bound anew.
    private val dead = mutableSetOf<ServiceConnection>()

    /** The running RtkService, null while none runs. */
    val service: RtkService? get() = controller?.get()

    /** Carries out the starts and stops that the app asked for since the last call. */
    fun pump() {
        val shadow = shadowOf(app)
        while (shadow.nextStoppedService != null) {
            controller?.destroy() ?: continue
            controller = null
            connections().forEach {
                it.onServiceDisconnected(component)
                dead += it
                it.onBindingDied(component)
            }
        }
        while (true) {
            val intent = shadow.nextStartedService ?: break
            // Robolectric records bindService's intent as a start too; the app starts RtkService
            // only with extras. A bind makes a dead binding live again once the app has unbound it
            // first (it is bound once, not twice).
            if (intent.extras == null) {
                dead.removeAll { connection -> shadow.boundServiceConnections.count { it == connection } == 1 }
                continue
            }
            val running = controller
            if (running != null) {
                running.withIntent(intent).startCommand(0, 2)
                continue
            }
            val started = Robolectric.buildService(RtkService::class.java, intent).create().startCommand(0, 1)
            controller = started
            val binder = started.get().onBind(intent)
            connections().forEach { it.onServiceConnected(component, binder) }
        }
    }

    private fun connections() =
        (shadowOf(app).boundServiceConnections - shadowOf(app).unboundServiceConnections.toSet() - dead).distinct()
}
