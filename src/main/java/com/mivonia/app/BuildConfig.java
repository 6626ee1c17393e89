package com.mivonia.app;

/**
 * Constantes de compilación.
 */
public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.mivonia.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.2";
    public static final int VERSION_CODE = 3;

    // Servidor que usa la app antes de que se elija otro.
    public static final String SERVIDOR_INICIAL = "https://escuela.example";
}
