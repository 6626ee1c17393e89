/*
 * Runs push registration, server resolution and notification display against a local Plataforma
 * server under Robolectric, with the real MainActivity, Servidor, Avisos and AvisosService. Each
 * test logs in with entrar, which copies the server's session and XSRF-TOKEN cookies into
 * CookieManager. It then drives a page load or a push and checks the requests the server recorded
 * in peticiones, each with the status it answered. cargarPagina and recibirPush block until
 * background work ends, so assertions see the final state.
 */
package com.mivonia.app

import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import com.mivonia.plataforma.Plataforma
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.FutureTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class AvisosTest {

    private val ctx = RuntimeEnvironment.getApplication()
    private val plataforma = Plataforma()
    /**
     * Registration attempts only; every recorded line starts with the request method.
     */
    private val altas get() = plataforma.peticiones.filter { it.startsWith("POST") }

    /**
     * Runs before every test, since JUnit builds a new instance per test method; saving the
     * server's URL makes the app's requests reach this test's server.
     */
    init {
        Avisos.olvidarRegistro()
        Servidor.guardar(ctx, plataforma.url)
    }

    @After
    fun cerrar() {
        plataforma.close()
        // The resolver test routes plain HTTP through the local server as a proxy; clearing the
        // properties keeps later tests from inheriting it.
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
    }

    private fun entrar(usuario: String) =
        plataforma.iniciarSesion(usuario).forEach { CookieManager.getInstance().setCookie(plataforma.url, it) }

    /** Abre la app y avisa a su WebViewClient de que la página terminó de cargar. */
    private fun cargarPagina() {
        val web = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<WebView>(R.id.web)!!
        // Robolectric's WebView loads nothing, so the client's onPageFinished is called by hand.
        shadowOf(web).webViewClient.onPageFinished(web, plataforma.url)
        // Idling first runs main-looper callbacks, such as the stub Task's token delivery, before
        // threads are looked up; a thread started after the lookup would not be joined.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.getAllStackTraces().keys.filter { it.name == "itec-registro-avisos" }.forEach { it.join() }
    }

    private fun resolver(): Pair<String, Boolean> {
        var resultado: Pair<String, Boolean>? = null
        Servidor.resolver(ctx) { url, cambio -> resultado = url to cambio }
        // The callback may come later on the main looper, so esperar polls until it has been set.
        esperar { resultado != null }
        return resultado!!
    }

    @Test
    fun resolverEligeElServidorSegunLaRed() {
        // A server saved by hand is returned as is, with cambio false.
        assertEquals(plataforma.url to false, resolver())

        Servidor.automatico(ctx)
        // With the proxy set, any plain HTTP request would reach plataforma; the empty peticiones
        // below shows that, off wifi, DOMINIO is chosen without a request.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", plataforma.puerto.toString())
        assertEquals(Servidor.DOMINIO to false, resolver())
        assertTrue(plataforma.peticiones.isEmpty())

        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // With the active network reported as wifi, the resolver is expected to ping /app/ping
        // through the proxy, switch to RED_DEL_COLEGIO, report a change and save it.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        assertEquals(Servidor.RED_DEL_COLEGIO to true, resolver())
        assertEquals(listOf("GET /app/ping 200"), plataforma.peticiones)
        assertEquals(Servidor.RED_DEL_COLEGIO, Servidor.url(ctx))

        // With the server closed the ping fails, and DOMINIO is expected again, reported as a
        // change.
        plataforma.close()
        assertEquals(Servidor.DOMINIO to true, resolver())
    }

    @Test
    fun alCargarLaPaginaRegistraElTokenUnaSolaVez() {
        entrar("ana")
        cargarPagina()
        val token = plataforma.tokensDe("ana").single()
        // The device cookie is expected to hold the lowercase hex SHA-256 of the token, not the
        // token itself.
        val huella = MessageDigest.getInstance("SHA-256").digest(token.toByteArray())
            .joinToString("") { "%02x".format(it) }
        assertTrue(CookieManager.getInstance().getCookie(plataforma.url).contains("itec_dispositivo=$huella"))

        // A second load with the same token must not post again.
        cargarPagina()
        assertEquals(1, altas.size)
    }

    @Test
    fun conTokenNuevoSeVuelveARegistrar() {
        entrar("ana")
        cargarPagina()
        Robolectric.setupService(AvisosService::class.java).onNewToken("nuevo")
        cargarPagina()
        assertEquals(listOf("POST /push/dispositivos 201", "POST /push/dispositivos 201"), altas)
    }

    @Test
    fun unRechazoNoSeRecuerdaYSeReintenta() {
        // No session yet, so the first attempt gets 401; then the replaced XSRF-TOKEN cookie no
        // longer matches the session's value, giving 419; a fresh login finally gets 201. No
        // refusal may be remembered as a registration.
        cargarPagina()
        entrar("ana")
        CookieManager.getInstance().setCookie(plataforma.url, "XSRF-TOKEN=otro")
        cargarPagina()
        entrar("ana")
        cargarPagina()
        assertEquals(listOf(401, 419, 201).map { "POST /push/dispositivos $it" }, altas)
        assertEquals(1, plataforma.tokensDe("ana").size)
    }

    @Test
    fun unPushMuestraLosAvisosPendientes() {
        entrar("ana")
        plataforma.encolar("ana", "Reunión", "El jueves a las 18:00", "/avisos/7", "2026-12-17T09:30:00-06:00")
        // Null title and a foreign URL: the notification is expected to fall back to "Aviso nuevo"
        // and to the server's /dashboard.
        plataforma.encolar("ana", null, "Mañana no hay clases", "https://otro.example/x")
        val notificaciones = recibirPush()
        val porTitulo = notificaciones.associateBy { it.extras.getString("android.title") }
        assertEquals(setOf("Reunión", "Aviso nuevo"), porTitulo.keys)
        val reunion = porTitulo.getValue("Reunión")
        assertEquals("El jueves a las 18:00", reunion.extras.getString("android.text"))
        // The fecha string above, as epoch milliseconds.
        assertEquals(1_797_521_400_000L, reunion.`when`)
        // A relative URL is expected to be resolved against the saved server.
        assertEquals("${plataforma.url}/avisos/7", url(reunion))
        assertEquals("${plataforma.url}/dashboard", url(porTitulo.getValue("Aviso nuevo")))
    }

    @Test
    fun sinSesionElPushMuestraUnAvisoGenerico() {
        val generico = recibirPush().single()
        assertEquals(ctx.getString(R.string.aviso_generico_titulo), generico.extras.getString("android.title"))
        assertEquals(ctx.getString(R.string.aviso_generico_texto), generico.extras.getString("android.text"))
    }

    @Test
    fun unaRespuestaQueNoEsJsonOUnAvisoSinIdNoTumbanElServicio() {
        // Each request to this server takes the next body in order: first a non-JSON page, then a
        // notice without id.
        val cuerpos = ArrayDeque(listOf("<html>Portal</html>", """{"avisos":[{"titulo":"Sin id"}]}"""))
        val portal = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        portal.createContext("/") { ex ->
            val bytes = cuerpos.removeFirst().toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        portal.start()
        Servidor.guardar(ctx, "http://127.0.0.1:${portal.address.port}")
        // The non-JSON answer must yield no notification and no exception; since allNotifications
        // is cumulative, the second call's single entry comes from the second body.
        assertTrue(recibirPush().isEmpty())
        assertEquals("Sin id", recibirPush().single().extras.getString("android.title"))
        portal.stop(0)
    }

    /** Entrega un mensaje push como FCM, fuera del hilo principal. */
    private fun recibirPush(): List<android.app.Notification> {
        val servicio = Robolectric.setupService(AvisosService::class.java)
        // FutureTask.get blocks until onMessageReceived returns and rethrows anything it threw, so
        // a crash in the service fails the test.
        FutureTask { servicio.onMessageReceived(RemoteMessage()) }.also { Thread(it).start() }.get()
        // Every notification posted since the test began, not only this push's.
        return shadowOf(ctx.getSystemService(NotificationManager::class.java)!!).allNotifications
    }

    private fun url(n: android.app.Notification) = shadowOf(n.contentIntent).savedIntent.getStringExtra("url")
}
