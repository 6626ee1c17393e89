package com.mivonia.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

object Servidor {

    /** Dominio publico del servidor: en casa y en cualquier otra red. */
    const val DOMINIO = "https://plataforma.example"

    /**
     * Instalacion local: alcanzable solo desde la red del colegio
     * (la IP 192.168.11.100 esta en la RFC 1918, no entra a internet).
     */
    const val RED_DEL_COLEGIO = "http://192.168.11.100"

    /** Ruta del backend que se consulta para comprobar que habla. */
    private const val SONDA = "/app/ping"

    /** Marca que identifica la respuesta del backend de la plataforma. */
    private const val MARCA = "\"plataforma\":\"itec\""

    private const val PREFERENCIAS = "itec"
    private const val ELEGIDO = "servidor"
    private const val RESUELTO = "servidor_resuelto"

    private const val ESPERA_MS = 1200

    private val hilo = Executors.newSingleThreadExecutor()
    private val principal = Handler(Looper.getMainLooper())

    private fun preferencias(ctx: Context) =
        ctx.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE)

    /**
     * Lo que la aplicacion usara ahora mismo, sin esperar a la red. Sin eleccion
     * guardada alcanza con el ultimo resuelto y, si todavia no se sondeo nunca,
     * con el dominio publico.
     */
    fun url(ctx: Context): String =
        preferencias(ctx).getString(ELEGIDO, null)
            ?: preferencias(ctx).getString(RESUELTO, null)
            ?: DOMINIO

    /** True si la URL se eligio sola (modo AUTO), false si el usuario fijo una a mano. */
    fun esAutomatico(ctx: Context): Boolean =
        preferencias(ctx).getString(ELEGIDO, null) == null

    /**
     * Elige el servidor segun la red actual y avisa en la vista cuando ya sondeo
     * (notifica true solo si lo resuelto cambio, asi no se recarga por gusto).
     * Con una URL elegida a mano devuelve esa en el acto. El sondeo a la red del
     * colegio usa un timeout corto: si no contesta en ~1s se va al dominio publico,
     * asi fuera del colegio la demora es minima y no se cuelga nada.
     */
    fun resolver(ctx: Context, alTerminar: (String, Boolean) -> Unit) {
        preferencias(ctx).getString(ELEGIDO, null)?.let {
            alTerminar(it, false)
            return
        }

        val anterior = url(ctx)
        val localDisponible = enRedLocal(ctx)
        val appCtx = ctx.applicationContext

        hilo.execute {
            val resuelto = when {
                // Fuera de la red del colegio: el servidor local no se alcanza, ni se sondea.
                !localDisponible -> DOMINIO
                contesta(RED_DEL_COLEGIO) -> RED_DEL_COLEGIO
                else -> DOMINIO
            }
            preferencias(appCtx).edit().putString(RESUELTO, resuelto).apply()
            principal.post { alTerminar(resuelto, resuelto != anterior) }
        }
    }

    /** Hay algo del celular conectado a una red local (wifi o cable)? */
    private fun enRedLocal(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val red = cm.activeNetwork ?: return false
        val capacidades = cm.getNetworkCapabilities(red) ?: return false
        return capacidades.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capacidades.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * True solo si en esta direccion responde el backend de la plataforma. Un
     * router o un RAID contestan HTTP pero no la marca, asi que no cuentan.
     */
    private fun contesta(base: String): Boolean {
        var conexion: HttpURLConnection? = null
        return try {
            conexion = (URL(base + SONDA).openConnection() as HttpURLConnection).apply {
                connectTimeout = ESPERA_MS
                readTimeout = ESPERA_MS
                requestMethod = "GET"
                useCaches = false
                instanceFollowRedirects = false
            }
            conexion.responseCode == HttpURLConnection.HTTP_OK &&
                conexion.inputStream.bufferedReader().use { it.readText() }.contains(MARCA)
        } catch (e: Exception) {
            false
        } finally {
            conexion?.disconnect()
        }
    }

    /** Fija el servidor de forma permanente: ignora la resolucion automatica. */
    fun guardar(ctx: Context, url: String) {
        preferencias(ctx).edit().putString(ELEGIDO, url.trim()).apply()
    }

    /** Vuelve a la resolucion automatica por red. */
    fun automatico(ctx: Context) {
        preferencias(ctx).edit().remove(ELEGIDO).apply()
    }

    /** Una URL vale si es http(s) con un host con nombre. */
    fun valida(url: String): Boolean {
        val uri = Uri.parse(url.trim())
        return (uri.scheme == "http" || uri.scheme == "https") && !uri.host.isNullOrBlank()
    }

    /** Convierte una ruta propia a direccion absoluta sobre el servidor actual. */
    fun absoluta(ctx: Context, url: String): String = when {
        url.startsWith("http://") || url.startsWith("https://") -> url
        url.startsWith("/") -> url(ctx) + url
        else -> url(ctx) + "/" + url
    }

    /** La URL pertenece al sitio propio (o al camino por el que se entra)? */
    fun esPropia(ctx: Context, url: String): Boolean =
        mismoOrigen(url(ctx), url) ||
            mismoOrigen(DOMINIO, url) ||
            mismoOrigen(RED_DEL_COLEGIO, url)

    private fun mismoOrigen(base: String, url: String): Boolean {
        val b = Uri.parse(base)
        val u = Uri.parse(url)
        return u.scheme == b.scheme &&
            u.host.equals(b.host, ignoreCase = true) &&
            puerto(u) == puerto(b)
    }

    private fun puerto(uri: Uri): Int =
        if (uri.port != -1) uri.port else if (uri.scheme == "https") 443 else 80
}
