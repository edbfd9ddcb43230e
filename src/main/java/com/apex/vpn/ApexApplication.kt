/*
 * Keeps the Application as a process-wide context for code that has none, and creates the
 * low-importance notification channel that notification builders post to at process start.
 */
package com.apex.vpn

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import unnamed.NOTIFICATION_CHANNEL

class ApexApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        context = this
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW),
        )
    }

    companion object {
        /**
         * This is lateinit, so appContext throws UninitializedPropertyAccessException if it is
         * read before onCreate has run.
         */
        private lateinit var context: Context

        fun appContext(): Context = context
    }
}
