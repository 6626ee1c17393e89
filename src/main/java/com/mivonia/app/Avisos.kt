package com.mivonia.app

import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.security.MessageDigest
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Registra este teléfono en el servidor para recibir avisos push.
 *
 * Marca el dispositivo con la cookie [COOKIE], que lleva una huella del token de Firebase, y manda el
 * token al servidor con las cookies de la sesión web.
 */
internal object Avisos {

    /** Cookie que identifica este teléfono ante el servidor. */
    private const val COOKIE = "itec_dispositivo"

    /** Canal de notificaciones de los avisos. */
    const val CANAL = "avisos"

    private const val TAG = "ItecAvisos"

    /** Último token que se registró con éxito (para no repetir el alta innecesariamente). */
    @Volatile private var registradoCon: String? = null

    /** Huella SHA-256 del token, en hexadecimal. */
    fun huella(token: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(token.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /** Olvida el último registro para forzar el envío la próxima vez. */
    fun olvidarRegistro() {
        // The next registrarSiHaceFalta call then sends the token even if it is unchanged.
        registradoCon = null
    }

    /**
     * Marca el dispositivo con la huella del token y, si ese token todavía no se registró, lo manda al
     * servidor en otro hilo.
     *
     * @param alRegistrarse corre en otro hilo cuando el servidor aceptó el registro.
     */
    fun registrarSiHaceFalta(ctx: Context, alRegistrarse: () -> Unit) {
        // The application context is kept because the worker thread can outlive the caller.
        val app = ctx.applicationContext
        conToken { token ->
            marcarDispositivo(app, token)
            // The device cookie is set on every call; only the network registration is skipped
            // once this token has succeeded.
            if (registradoCon == token) return@conToken
            // The success listener runs on the main thread, where a blocking HTTP call is not
            // allowed.
            thread(name = "itec-registro-avisos") {
                if (registrar(app, token)) {
                    // Stored only after a 2xx reply, so a failed attempt is retried on the next
                    // call with the same token.
                    registradoCon = token
                    alRegistrarse()
                }
            }
        }
    }

    /** Cookies de la sesión en curso, para repetirlas en las llamadas nativas. */
    fun cookies(base: String): String? = CookieManager.getInstance().getCookie(base)

    /** Entrega el token de Firebase cuando llega; si Firebase no está configurado, no hace nada. */
    private fun conToken(alRecibir: (String) -> Unit) {
        try {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { alRecibir(it) }
        } catch (e: IllegalStateException) {
            // Sin Firebase configurado los avisos push quedan apagados.
            Log.i(TAG, "Firebase no está configurado: los avisos push están apagados")
        }
    }

    /** Pone la cookie [COOKIE] con la huella del token. */
    private fun marcarDispositivo(ctx: Context, token: String) {
        // Max-Age is 60 × 60 × 24 × 365 = 31,536,000 seconds, one year.
        CookieManager.getInstance().setCookie(
            Servidor.url(ctx),
            "$COOKIE=${huella(token)}; Path=/; Max-Age=${60L * 60 * 24 * 365}; SameSite=Lax",
        )
    }

    /**
     * Manda el token al servidor como lo haría el navegador: cookies de la sesión + cabecera XSRF + json.
     */
    private fun registrar(ctx: Context, token: String): Boolean {
        val base = Servidor.url(ctx)
        val conn = (URL("$base/push/dispositivos").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 10_000
            readTimeout = 10_000
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("X-Requested-With", "XMLHttpRequest")
            cookies(base)?.let { setRequestProperty("Cookie", it) }
            // The header is sent only when the web session already holds an XSRF-TOKEN cookie.
            xsrf(base)?.let { setRequestProperty("X-XSRF-TOKEN", it) }
        }
        return try {
            conn.outputStream.use { it.write(JSONObject().put("token", token).toString().toByteArray()) }
            // Any non-2xx code counts as failure, including a redirect, since redirects are not
            // followed.
            conn.responseCode in 200..299
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo registrar el dispositivo: ${e.message}")
            false
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Valor decodificado de la cookie XSRF-TOKEN, para devolverlo como cabecera X-XSRF-TOKEN.
     */
    private fun xsrf(base: String): String? =
        cookies(base)?.split(";")
            ?.map { it.trim() }
            ?.firstOrNull { it.startsWith("XSRF-TOKEN=") }
            ?.substringAfter("=")
            ?.let { URLDecoder.decode(it, "UTF-8") }
}
