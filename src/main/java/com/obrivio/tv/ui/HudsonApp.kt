/*
 * Application subclass whose onCreate only runs the framework's base setup.
 */
package com.obrivio.tv.ui

import android.app.Application

class HudsonApp : Application() {

    override fun onCreate() {
        super.onCreate()
    }
}
