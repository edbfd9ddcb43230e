package com.apex.vpn

import android.app.Application
import android.content.Context

class ApexApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        context = this
    }

    companion object {
        private lateinit var context: Context

        fun appContext(): Context = context
    }
}
