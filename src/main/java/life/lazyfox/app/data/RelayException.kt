/*
 * An exception whose message is the given reason, also exposed as reason.
 */
package life.lazyfox.app.data

class RelayException(val reason: String) : Exception(reason)
