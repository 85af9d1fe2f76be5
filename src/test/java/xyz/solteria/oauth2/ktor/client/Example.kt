package xyz.solteria.oauth2.ktor.client

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.runBlocking
import no.nav.security.mock.oauth2.MockOAuth2Server
import solteria.logging.api.Logger

// Takes a client id and secret, and calls the userinfo endpoint of an in-process authorization server twice.
fun main(args: Array<String>) = runBlocking {
    val server = MockOAuth2Server().apply { start() }
    HttpClient(CIO) {
        configureTokenAuth(server.tokenEndpointUrl("default").toString(), args[0], args[1], Logger())
    }.use { client ->
        repeat(2) { println(client.get(server.userInfoUrl("default").toString()).bodyAsText()) }
    }
    server.shutdown()
}
