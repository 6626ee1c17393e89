package com.mivonia.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.Toast
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Pantalla principal: muestra la plataforma del colegio en un WebView.
 *
 * Abre en el acto el servidor que ya se conoce y, si la resolución automática elige otro, lo carga.
 * Si la página no carga muestra el panel sin conexión, desde donde se reintenta o se cambia el
 * servidor a mano.
 */
class MainActivity : Activity() {

    private lateinit var web: WebView
    private lateinit var sinConexion: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        crearCanal()

        web = findViewById<WebView>(R.id.web)!!
        sinConexion = findViewById<View>(R.id.sin_conexion)!!
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        CookieManager.getInstance().setAcceptCookie(true)
        web.webViewClient = Cliente()

        findViewById<View>(R.id.reintentar)!!.setOnClickListener { cargar(Servidor.url(this)) }
        findViewById<View>(R.id.cambiar_servidor)!!.setOnClickListener { elegirServidor() }

        // Al tocar una notificación llega la dirección del aviso.
        cargar(intent.getStringExtra(EXTRA_URL) ?: Servidor.url(this))
        Servidor.resolver(this) { url, cambio -> if (cambio) cargar(url) }

        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    /** Una notificación tocada con la app ya abierta (launchMode singleTop). */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.getStringExtra(EXTRA_URL)?.let { cargar(it) }
    }

    private fun crearCanal() {
        val canal = NotificationChannelCompat.Builder(Avisos.CANAL, NotificationManagerCompat.IMPORTANCE_HIGH)
            .setName(getString(R.string.canal_avisos))
            .setDescription(getString(R.string.canal_avisos_descripcion))
            .build()
        NotificationManagerCompat.from(this).createNotificationChannel(canal)
    }

    /** Oculta el panel sin conexión y abre la dirección en el WebView. */
    private fun cargar(url: String) {
        sinConexion.visibility = View.GONE
        web.visibility = View.VISIBLE
        web.loadUrl(url)
    }

    /** Diálogo para fijar el servidor a mano o volver al automático. */
    private fun elegirServidor() {
        val campo = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            setText(Servidor.url(this@MainActivity))
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.servidor_titulo)
            .setMessage(R.string.servidor_explicacion)
            .setView(campo)
            .setPositiveButton(R.string.guardar) { _, _ ->
                val url = campo.text.toString()
                if (Servidor.valida(url)) {
                    Servidor.guardar(this, url)
                    cargar(Servidor.url(this))
                } else {
                    Toast.makeText(this, R.string.servidor_invalido, Toast.LENGTH_LONG).show()
                }
            }
            .setNeutralButton(R.string.servidor_automatico) { _, _ ->
                Servidor.automatico(this)
                // Se carga siempre: el WebView todavía muestra el servidor elegido a mano.
                Servidor.resolver(this) { url, _ -> cargar(url) }
            }
            .setNegativeButton(R.string.cancelar, null)
            .show()
    }

    private inner class Cliente : WebViewClient() {

        /** Los enlaces propios siguen en el WebView; los demás se abren en otra app. */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            if (Servidor.esPropia(this@MainActivity, request.url.toString())) return false
            try {
                startActivity(Intent(Intent.ACTION_VIEW, request.url))
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this@MainActivity, R.string.sin_app_para_abrir, Toast.LENGTH_SHORT).show()
            }
            return true
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (!request.isForMainFrame) return
            web.visibility = View.GONE
            sinConexion.visibility = View.VISIBLE
        }

        /** Con la sesión web ya abierta, registra el teléfono para los avisos push. */
        override fun onPageFinished(view: WebView, url: String) {
            Avisos.registrarSiHaceFalta(this@MainActivity) {
                Log.i(TAG, "Teléfono registrado para los avisos")
            }
        }
    }

    private companion object {
        const val TAG = "ItecAvisos"

        /** Extra con la dirección del aviso que se abre (lo pone AvisosService). */
        const val EXTRA_URL = "url"
    }
}
