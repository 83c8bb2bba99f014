/*
 * Each start command creates a low-importance notification channel and builds an ongoing
 * notification on it. It then promotes the service to the foreground with that notification and
 * returns sticky, and binding is refused.
 */
package cn.fendatec.app.transport

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import cn.fendatec.app.R

/**
 * Keep-alive service: holds one ongoing notification in the foreground so the Emergency Link
 * survives while the app is in the background. It does nothing else.
 */
class TransportService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channel = NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        // Creating a channel whose id already exists is allowed, so repeated start commands do not
        // fail here.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.logo_fendatec)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Emergency Link is active")
            .setOngoing(true)
            .build()
        // The connected-device foreground type is passed only from Android 10 (Q) on; older
        // releases get 0, meaning no type.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent, which this method never reads.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private companion object {
        const val CHANNEL_ID = "emergency_link"
        const val NOTIFICATION_ID = 1001
    }
}
