/*
 * An Error subclass that carries only a message string.
 */
package app.auth.params

class MessageError(message: String) : Error(message) {
}
