package com.alpha.development

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The tests' host: the backend stand-in, the seeded database stand-in, permissions and GPS. */
object TestEnv {
    private var backend: BackendServer? = null

    /** The backend stand-in (started by [reset]). */
    val server: BackendServer get() = backend!!

    /** Starts the backend stand-in once, resets the database to stubs/seed.json, clears the session. */
    fun reset() {
        if (backend == null) {
            val b = BackendServer()
            System.setProperty("attendx.baseUrl", "http://127.0.0.1:${b.start()}/api")
            backend = b
        }
        val seed: Map<String, Any?> = Gson().fromJson(
            File("stubs/seed.json").readText(), object : TypeToken<Map<String, Any?>>() {}.type
        )
        FirebaseDatabase.getInstance().reference.setValue(seed)
        shadowOf(Looper.getMainLooper()).idle()
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        // Robolectric's default network lacks the INTERNET capability a connected device reports.
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }

    /** Grants the permissions the app asks for and turns the GPS provider on. */
    fun grantPermissionsAndGps() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
        )
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLocationEnabled(true)
    }
}
