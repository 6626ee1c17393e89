/*
 * Checks MainActivity's visible behaviour under Robolectric: the first load, the notification
 * channel and permission request, the server dialog, the offline panel, link routing and URLs
 * arriving from notifications. Each test gets a freshly set-up activity and reads the WebView's
 * last loaded URL through its shadow. esperar and peticion are top-level, so AvisosTest uses them
 * too.
 */
package com.mivonia.app

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import androidx.core.app.NotificationManagerCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Espera a que se cumpla la condición, corriendo el hilo principal entre intentos. */
fun esperar(condicion: () -> Boolean) {
    // At most 250 tries with 20 ms pauses, about five seconds of sleeping, before the test fails;
    // each try first runs pending main-looper work.
    repeat(250) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condicion()) return
        Thread.sleep(20)
    }
    throw AssertionError("No se cumplió a tiempo")
}

/** Una petición del WebView a [url]. */
fun peticion(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    // Always main frame, so onReceivedError does not return early.
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * setup() runs the activity through create, start and resume, so onCreate's first load has
     * already happened.
     */
    private val pantalla = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val web = pantalla.get().findViewById<WebView>(R.id.web)!!
    private val cliente get() = shadowOf(web).webViewClient
    private val panel = pantalla.get().findViewById<View>(R.id.sin_conexion)!!

    @Test
    fun alAbrirMuestraElServidorConCanalYPermiso() {
        // Nothing is saved and no url extra is given, so the automatic server, DOMINIO, is
        // expected.
        assertEquals(Servidor.DOMINIO, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        val canal = NotificationManagerCompat.from(ctx).getNotificationChannel(Avisos.CANAL)!!
        assertEquals(ctx.getString(R.string.canal_avisos), canal.name)
        // Holds only while the emulated SDK is 33 or higher, as onCreate checks.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(pantalla.get()).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun elDialogoGuardaElServidorValidoYVuelveAlAutomatico() {
        fun dialogo(texto: String, boton: Int) {
            pantalla.get().findViewById<View>(R.id.cambiar_servidor)!!.performClick()
            val dialogo = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(dialogo).view as EditText).setText(texto)
            dialogo.getButton(boton).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Not an accepted URL: a toast is shown and nothing is saved, so the server stays
        // automatic.
        dialogo("ftp://127.0.0.1", AlertDialog.BUTTON_POSITIVE)
        assertEquals(ctx.getString(R.string.servidor_invalido), ShadowToast.getTextOfLatestToast())
        assertTrue(Servidor.esAutomatico(ctx))

        // Surrounding spaces are expected to be trimmed before saving and loading.
        dialogo(" http://127.0.0.1:9 ", AlertDialog.BUTTON_POSITIVE)
        assertEquals("http://127.0.0.1:9", Servidor.url(ctx))
        assertEquals("http://127.0.0.1:9", shadowOf(web).lastLoadedUrl)

        dialogo("", AlertDialog.BUTTON_NEUTRAL)
        // The neutral button resolves asynchronously and always reloads, so the test waits for
        // DOMINIO to be loaded.
        esperar { shadowOf(web).lastLoadedUrl == Servidor.DOMINIO }
        assertTrue(Servidor.esAutomatico(ctx))
    }

    @Test
    fun sinConexionMuestraElPanelYReintentarRecarga() {
        web.loadUrl("about:blank")
        cliente.onReceivedError(web, peticion(Servidor.DOMINIO), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "sin red"
        })
        assertEquals(View.GONE, web.visibility)
        assertEquals(View.VISIBLE, panel.visibility)

        // Retry loads Servidor.url again, which hides the panel.
        pantalla.get().findViewById<View>(R.id.reintentar)!!.performClick()
        assertEquals(View.GONE, panel.visibility)
        assertEquals(Servidor.DOMINIO, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun losEnlacesAjenosSeAbrenEnOtraApp() {
        // A link to the school network counts as the app's own, so the WebView keeps it.
        assertFalse(cliente.shouldOverrideUrlLoading(web, peticion("${Servidor.RED_DEL_COLEGIO}/tareas")))

        assertTrue(cliente.shouldOverrideUrlLoading(web, peticion("https://otro.example/x")))
        val abierto = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, abierto.action)
        assertEquals("https://otro.example/x", abierto.dataString)

        // From here, starting an activity with no handler throws ActivityNotFoundException, which
        // the client answers with a toast.
        shadowOf(ctx).checkActivities(true)
        assertTrue(cliente.shouldOverrideUrlLoading(web, peticion("https://otro.example/y")))
        assertEquals(ctx.getString(R.string.sin_app_para_abrir), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun laNotificacionTocadaAbreSuDireccion() {
        val aviso = Intent(ctx, MainActivity::class.java).putExtra("url", "${Servidor.DOMINIO}/avisos/1")
        // A new activity loads the extra's URL instead of the saved server.
        val nueva = Robolectric.buildActivity(MainActivity::class.java, aviso).setup().get()
        assertEquals("${Servidor.DOMINIO}/avisos/1", shadowOf(nueva.findViewById<WebView>(R.id.web)).lastLoadedUrl)

        // On the running activity the intent goes through onNewIntent.
        pantalla.newIntent(Intent(aviso).putExtra("url", "${Servidor.DOMINIO}/avisos/2"))
        assertEquals("${Servidor.DOMINIO}/avisos/2", shadowOf(web).lastLoadedUrl)
    }
}
