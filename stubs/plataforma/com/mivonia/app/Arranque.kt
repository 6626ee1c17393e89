// Arranque de la app fuera de un teléfono: Robolectric hace de Android y este archivo hace solo la
// parte del anfitrión (el lanzador, las cookies y cargas del WebView, la entrega de FCM) contra el
// sustituto del servidor de la plataforma. No es una prueba: no comprueba nada, solo muestra.
package com.mivonia.app

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import com.mivonia.plataforma.Plataforma
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Arranque {

    @Test
    fun arrancar() = Plataforma().use { plataforma ->
        val ctx = RuntimeEnvironment.getApplication()
        // El usuario fija el servidor a mano e inicia sesión en la página web.
        Servidor.guardar(ctx, plataforma.url)
        plataforma.iniciarSesion("ana").forEach { CookieManager.getInstance().setCookie(plataforma.url, it) }

        val lanzador = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        val pantalla = Robolectric.buildActivity(MainActivity::class.java, lanzador).setup()
        val web = pantalla.get().findViewById<WebView>(R.id.web)!!
        println("WebView muestra: ${shadowOf(web).lastLoadedUrl}")

        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        esperarRegistro()
        println("Token guardado para ana: ${plataforma.tokensDe("ana")}")
        println("Cookies del WebView: ${CookieManager.getInstance().getCookie(plataforma.url)}")

        plataforma.encolar("ana", "Reunión de padres", "El jueves a las 18:00 en el salón de actos.",
            "/avisos/reunion", "2026-12-17T09:30:00-06:00")
        plataforma.encolar("ana", null, "Mañana no hay clases.", "https://otro.example/x")
        val servicio = Robolectric.setupService(AvisosService::class.java)
        thread { servicio.onMessageReceived(RemoteMessage()) }.join()

        val avisos = shadowOf(ctx.getSystemService(NotificationManager::class.java)!!).allNotifications
        for (n in avisos) {
            val url = shadowOf(n.contentIntent).savedIntent.getStringExtra("url")
            println("Notificación: ${n.extras.getString("android.title")} | ${n.extras.getString("android.text")} | $url")
        }
        // Tocar la primera: con la pantalla abierta llega por onNewIntent.
        pantalla.newIntent(shadowOf(avisos.first().contentIntent).savedIntent)
        println("Al tocar se abre: ${shadowOf(web).lastLoadedUrl}")
        println("El servidor atendió: ${plataforma.peticiones}")
    }

    /** Espera al hilo en que Avisos manda el token. */
    private fun esperarRegistro() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.getAllStackTraces().keys.filter { it.name == "itec-registro-avisos" }.forEach { it.join() }
    }
}
