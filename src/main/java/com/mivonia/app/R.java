package com.mivonia.app;

/**
 * Tabla de contenidos de la app.
 *
 * Declara los recursos (imágenes, textos, diseños, colores...) para que
 * el código Java pueda usarlos por su nombre.
 */
public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int fondo = 0x7f05003c;
        public static int primario = 0x7f05004f;
        public static int texto = 0x7f050064;
        public static int texto_suave = 0x7f050065;
        public static int texto_tenue = 0x7f050066;
    }

    public static final class drawable {
        private drawable() {}
        public static int boton_primario = 0x7f07004f;
        public static int ic_aviso = 0x7f07006f;
        public static int ic_launcher_foreground = 0x7f070076;
        public static int ic_sin_conexion = 0x7f070077;
    }

    public static final class id {
        private id() {}
        public static int cambiar_servidor = 0x7f080045;
        public static int progreso = 0x7f080077;
        public static int raiz = 0x7f08007b;
        public static int reintentar = 0x7f08007c;
        public static int sin_conexion = 0x7f080093;
        public static int web = 0x7f0800bf;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
        public static int aviso_generico_texto = 0x7f0e001d;
        public static int aviso_generico_titulo = 0x7f0e001e;
        public static int cambiar_servidor = 0x7f0e0026;
        public static int canal_avisos = 0x7f0e0027;
        public static int canal_avisos_descripcion = 0x7f0e0028;
        public static int cancelar = 0x7f0e0029;
        public static int descarga_fallida = 0x7f0e003c;
        public static int descarga_no_soportada = 0x7f0e003d;
        public static int descargando = 0x7f0e003e;
        public static int guardar = 0x7f0e0040;
        public static int reintentar = 0x7f0e0041;
        public static int servidor_atajo = 0x7f0e0043;
        public static int servidor_automatico = 0x7f0e0044;
        public static int servidor_con_internet = 0x7f0e0045;
        public static int servidor_en_el_colegio = 0x7f0e0046;
        public static int servidor_explicacion = 0x7f0e0047;
        public static int servidor_invalido = 0x7f0e0048;
        public static int servidor_titulo = 0x7f0e0049;
        public static int sin_app_para_abrir = 0x7f0e004a;
        public static int sin_conexion_texto = 0x7f0e004b;
        public static int sin_conexion_titulo = 0x7f0e004c;
    }

    public static final class style {
        private style() {}
        public static int Theme_Itec = 0x7f0f0111;
        public static int Theme_Itec_Inicio = 0x7f0f0112;
    }

    public static final class xml {
        private xml() {}
        public static int archivos_camara = 0x7f110000;
        public static int network_security_config = 0x7f110001;
    }
}
