// Sustituto de Firebase Cloud Messaging: un mensaje push. La app no lee su contenido.
package com.google.firebase.messaging

/** Mensaje push recibido. */
class RemoteMessage
