// Sustituto de Firebase Cloud Messaging: el servicio que recibe los mensajes push. Quien hace de
// FCM (el arranque del README) crea el servicio y le entrega los mensajes.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Servicio que Firebase llama con cada token nuevo y con cada mensaje que llega. */
abstract class FirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(mensaje: RemoteMessage) {}
}
