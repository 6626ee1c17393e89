// Sustituto del servidor de la plataforma del colegio, que aquí no se alcanza: un servidor HTTP
// pequeño en 127.0.0.1 con solo lo que la app llama. Las sesiones y los avisos se crean con
// llamadas en el mismo proceso (iniciarSesion, encolar).
package com.mivonia.plataforma

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/** Servidor de la plataforma en un puerto libre de 127.0.0.1. */
class Plataforma : AutoCloseable {

    private class Sesion(val usuario: String, val xsrf: String)

    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val azar = SecureRandom()
    private val sesiones = ConcurrentHashMap<String, Sesion>()
    private val tokens = ConcurrentHashMap<String, MutableSet<String>>()
    private val pendientes = ConcurrentHashMap<String, MutableList<JSONObject>>()
    private val ultimoId = AtomicInteger()

    /** Cada petición atendida, como "POST /push/dispositivos 201". */
    val peticiones = CopyOnWriteArrayList<String>()

    val puerto: Int get() = servidor.address.port
    val url: String get() = "http://127.0.0.1:$puerto"

    init {
        servidor.createContext("/app/ping") { responder(it, 200, JSONObject().put("plataforma", "itec")) }
        servidor.createContext("/push/dispositivos") { registrar(it) }
        servidor.createContext("/push/pendientes") { pendientes(it) }
        servidor.start()
    }

    /**
     * Abre una sesión como lo haría el login web. Devuelve las cookies que la página deja en el
     * navegador: la de sesión y XSRF-TOKEN, con sus valores codificados para URL.
     */
    fun iniciarSesion(usuario: String): List<String> {
        val id = aleatorio()
        val xsrf = aleatorio()
        sesiones[id] = Sesion(usuario, xsrf)
        return listOf("sesion" to id, "XSRF-TOKEN" to xsrf)
            .map { (nombre, valor) -> "$nombre=${URLEncoder.encode(valor, "UTF-8")}; Path=/" }
    }

    /** Deja un aviso en la cola del usuario; sale de ella cuando la app lo pide. */
    fun encolar(usuario: String, titulo: String?, cuerpo: String, url: String?, fecha: String? = null): Int {
        val id = ultimoId.incrementAndGet()
        val aviso = JSONObject().put("id", id).put("titulo", titulo).put("cuerpo", cuerpo)
            .put("url", url).put("fecha", fecha)
        synchronized(pendientes) { pendientes.getOrPut(usuario) { mutableListOf() }.add(aviso) }
        return id
    }

    /** Tokens de los teléfonos que registró el usuario. */
    fun tokensDe(usuario: String): Set<String> = tokens[usuario].orEmpty()

    override fun close() = servidor.stop(0)

    private fun registrar(ex: HttpExchange) {
        val sesion = sesion(ex) ?: return responder(ex, 401, null)
        if (ex.requestHeaders.getFirst("X-XSRF-TOKEN") != sesion.xsrf) return responder(ex, 419, null)
        val token = JSONObject(ex.requestBody.reader().readText()).getString("token")
        tokens.getOrPut(sesion.usuario) { ConcurrentHashMap.newKeySet() }.add(token)
        responder(ex, 201, JSONObject().put("token", token))
    }

    private fun pendientes(ex: HttpExchange) {
        val sesion = sesion(ex) ?: return responder(ex, 401, null)
        val avisos = synchronized(pendientes) { pendientes.remove(sesion.usuario).orEmpty() }
        responder(ex, 200, JSONObject().put("avisos", JSONArray(avisos)))
    }

    /** La sesión de la cookie "sesion", si la hay. */
    private fun sesion(ex: HttpExchange): Sesion? =
        ex.requestHeaders.getFirst("Cookie")?.split(";")
            ?.map { it.trim() }
            ?.firstOrNull { it.startsWith("sesion=") }
            ?.let { sesiones[URLDecoder.decode(it.substringAfter("="), "UTF-8")] }

    private fun responder(ex: HttpExchange, codigo: Int, cuerpo: JSONObject?) {
        peticiones.add("${ex.requestMethod} ${ex.requestURI.path} $codigo")
        val bytes = cuerpo?.toString()?.toByteArray() ?: ByteArray(0)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(codigo, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** 16 bytes al azar en Base64: el relleno "==" hace que la codificación para URL importe. */
    private fun aleatorio(): String = Base64.getEncoder().encodeToString(ByteArray(16).also(azar::nextBytes))
}
