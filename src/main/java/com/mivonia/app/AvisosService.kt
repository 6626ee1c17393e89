package com.mivonia.app

import android.app.PendingIntent
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Recibe los mensajes push. El contenido del mensaje no se usa: al llegar, pide al servidor los avisos
 * pendientes y los muestra como notificaciones.
 */
class AvisosService : FirebaseMessagingService() {

    /** Con un token nuevo se olvida el registro anterior para volver a registrarlo. */
    override fun onNewToken(token: String) {
        // Only the cached registration is cleared; the new token is sent on the next
        // registrarSiHaceFalta call.
        Avisos.olvidarRegistro()
    }

    override fun onMessageReceived(mensaje: RemoteMessage) {
        val base = Servidor.url(this)
        // Firebase calls this off the main thread, so the blocking request is allowed here.
        val (codigo, cuerpo) = pedir("$base/push/pendientes", base)

        if (codigo == HttpURLConnection.HTTP_OK && cuerpo != null) {
            val avisos = try {
                JSONObject(cuerpo).optJSONArray("avisos") ?: JSONArray()
            } catch (e: JSONException) {
                // Un 200 que no es JSON (el portal de una red, por ejemplo) es otro error.
                Log.w(TAG, "La respuesta de avisos no es JSON")
                return
            }
            mostrar(avisos, base)
            return
        }
        // Sin sesión: un aviso genérico que solo dice que llegó algo.
        if (codigo == HttpURLConnection.HTTP_UNAUTHORIZED) {
            val titulo = getString(R.string.aviso_generico_titulo)
            notificar("generico", titulo, getString(R.string.aviso_generico_texto), "$base/dashboard", null)
            return
        }

        // Sin red u otro error: solo se registra en el log.
        Log.w(TAG, "No se pudieron pedir los avisos (HTTP $codigo)")
    }

    private fun mostrar(avisos: JSONArray, base: String) {
        for (i in 0 until avisos.length()) {
            val a = avisos.getJSONObject(i)
            // Sin "id", el aviso entero sirve de etiqueta.
            val idNotificacion = a.optString("id", a.toString())
            val titulo = a.texto("titulo") ?: "Aviso nuevo"
            val cuerpo = a.texto("cuerpo")
            // Solo se abren enlaces del mismo servidor.
            val url = Servidor.absoluta(this, a.texto("url") ?: "/dashboard")
                .takeIf { it.startsWith(base) } ?: "$base/dashboard"
            notificar(idNotificacion, titulo, cuerpo, url, a.texto("fecha"))
        }
    }

    private fun notificar(
        idNotificacion: String,
        titulo: String,
        cuerpo: String?,
        url: String,
        fecha: String?,
    ) {
        val notificador = NotificationManagerCompat.from(this)
        if (!notificador.areNotificationsEnabled()) return

        // A missing or unparsable fecha falls back to the current time.
        val cuando = fecha?.milisegundos() ?: System.currentTimeMillis()
        val abrir = Intent(this, MainActivity::class.java).apply {
            putExtra("url", url)
            // NEW_TASK is needed to start an activity from a service; CLEAR_TOP reuses a running
            // MainActivity instead of stacking another.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The request code comes from the aviso id, so each aviso keeps its own intent.
        // FLAG_UPDATE_CURRENT refreshes the url extra when the same id comes back.
        val tocado = PendingIntent.getActivity(
            this, idNotificacion.hashCode(), abrir,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notificacion = NotificationCompat.Builder(this, Avisos.CANAL)
            .setSmallIcon(R.drawable.ic_aviso)
            .setColor(ContextCompat.getColor(this, R.color.primario))
            .setContentTitle(titulo)
            .setContentText(cuerpo)
            .setStyle(NotificationCompat.BigTextStyle().bigText(cuerpo))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(tocado)
            // La fecha del servidor si vino; si no, la hora actual.
            .setWhen(cuando)
            .setShowWhen(true)
            .build()

        // El id repetido reemplaza la notificación en vez de duplicarla.
        try {
            notificador.notify(idNotificacion, 0, notificacion)
        } catch (e: SecurityException) {
            // Thrown when the notification permission has not been granted.
            Log.w(TAG, "Sin permiso para notificar")
        }
    }

    /** Hace la petición al servidor. Devuelve el código HTTP y el cuerpo si vino un 200. */
    private fun pedir(url: String, base: String): Pair<Int, String?> {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 10_000
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Requested-With", "XMLHttpRequest")
            Avisos.cookies(base)?.let { setRequestProperty("Cookie", it) }
        }
        return try {
            val codigo = conn.responseCode
            val cuerpo = if (codigo == HttpURLConnection.HTTP_OK)
                conn.inputStream.bufferedReader().use { it.readText() }
            else null
            codigo to cuerpo
        } catch (e: IOException) {
            -1 to null
        } finally {
            conn.disconnect()
        }
    }

    /**
     * A JSON null, a missing key or a blank string all give null.
     */
    private fun JSONObject.texto(nombre: String): String? =
        if (isNull(nombre)) null else optString(nombre).takeIf { it.isNotBlank() }

    private fun String.milisegundos(): Long? = try {
        // Built on each call because SimpleDateFormat is not thread-safe. XXX accepts offsets such
        // as "Z" or "-06:00"; fractional seconds fail to parse and give null.
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(this)?.time
    } catch (e: Exception) {
        null
    }

    private companion object {
        const val TAG = "ItecAvisos"
    }
}
