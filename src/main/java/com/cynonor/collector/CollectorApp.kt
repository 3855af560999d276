package com.cynonor.collector

import android.app.Application
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import dagger.hilt.android.internal.managers.ApplicationComponentManager
import dagger.hilt.internal.GeneratedComponentManagerHolder
import javax.inject.Inject

/**
 * The Hilt application, written as @HiltAndroidApp's generated Hilt_CollectorApp would be: it builds
 * the singleton component, injects itself, and hands WorkManager the Hilt worker factory so that
 * SyncWorker gets its repository.
 */
class CollectorApp : Application(), GeneratedComponentManagerHolder, Configuration.Provider {

    @Inject
    lateinit var workerFactory: HiltWorkerFactory

    private val componentManager = ApplicationComponentManager { CollectorApp_ComponentFactory.create(this) }

    override fun componentManager(): ApplicationComponentManager = componentManager

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(workerFactory).build()

    override fun onCreate() {
        (generatedComponent() as CollectorApp_GeneratedInjector).injectCollectorApp(this)
        super.onCreate()
        // osmdroid refuses tiles to a client without a user agent.
        org.osmdroid.config.Configuration.getInstance().userAgentValue = packageName
    }
}
