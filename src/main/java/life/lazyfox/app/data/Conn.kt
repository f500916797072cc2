/*
 * Five connection states, declared in order from Idle through Refused.
 */
package life.lazyfox.app.data

enum class Conn { Idle, Connecting, Online, Reconnecting, Refused }
