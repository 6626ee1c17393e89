// Sustituto de Firebase Cloud Messaging: FCM necesita los servidores de Google, que aquí no se
// alcanzan. Solo tiene lo que la app llama; el token se crea en el propio dispositivo.
package com.google.firebase.messaging

import android.os.Handler
import android.os.Looper
import java.util.UUID

/** Punto de entrada de los avisos push: entrega el token de este dispositivo. */
class FirebaseMessaging private constructor() {

    /** Token de este dispositivo, creado al azar la primera vez que se pide. */
    val token: Task<String>
        get() = Task(generado)

    companion object {
        private val instancia = FirebaseMessaging()
        private val generado by lazy { UUID.randomUUID().toString() + ":" + UUID.randomUUID() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instancia
    }
}

/** Resultado ya listo que se entrega en el hilo principal, como hace Firebase. */
class Task<T>(private val resultado: T) {

    fun addOnSuccessListener(alRecibir: (T) -> Unit): Task<T> {
        Handler(Looper.getMainLooper()).post { alRecibir(resultado) }
        return this
    }
}
