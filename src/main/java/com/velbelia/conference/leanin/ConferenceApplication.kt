/*
 * Prepares the process before any screen runs by enabling multidex loading, initializing Realm and
 * setting the default configuration that every Realm.getDefaultInstance() call uses.
 */
package com.velbelia.conference.leanin

import android.content.Context

import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

import io.realm.Realm
import io.realm.RealmConfiguration

class ConferenceApplication : MultiDexApplication() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        Realm.init(this)

        val realmConfiguration = RealmConfiguration.Builder()
                .schemaVersion(1)
                .deleteRealmIfMigrationNeeded()
                .build()

        Realm.setDefaultConfiguration(realmConfiguration)
    }
}
