// Stand-in for the maker's logging API: writes debug messages to standard error.
package solteria.logging.api

class Logger {

    fun debug(message: Message.() -> String) = System.err.println("DEBUG " + Message.message())

    object Message {

        fun named(name: String, value: Any?) = "$name=$value"

        operator fun String.div(other: String) = this + other
    }
}
