/*
 * Installs a Ktor client plugin that adds a bearer token, obtained through the OAuth2
 * client-credentials grant, to every outgoing request of the configured client. All requests share
 * the token through an AtomicReference that starts out expired, so the first request fetches a
 * token. A Mutex with a second expiry check lets only one coroutine refresh the token while the
 * others wait and then reuse it. Grant errors are raised as TokenRequestFailedException.
 */
package xyz.solteria.oauth2.ktor.client

import arrow.atomic.value
import arrow.core.raise.recover
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeoutCapability
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.http.HttpHeaders
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import solteria.logging.api.Logger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import xyz.solteria.oauth2.core.ClientCredentialsGrant
import xyz.solteria.oauth2.core.Oauth2TokenErrorResponse

fun HttpClientConfig<*>.configureTokenAuth(
    tokenEndpointUrl: String,
    clientId: String,
    clientSecret: String,
    logger: Logger
) {
    val token = AtomicReference(OAuth2AccessTokenData.Expired)
    val fetchTokenLock = Mutex()

    install(createClientPlugin("OAuth2AuthorizationHeaderPlugin") {
        onRequest { request, content ->
            // The token is treated as expiring earlier by the request's connect and request timeouts
            val tokenExpiryThreshold =
                (request.getCapabilityOrNull(HttpTimeoutCapability)
                    ?.let { (it.connectTimeoutMillis ?: 0L) + (it.requestTimeoutMillis ?: 0L) }
                    ?: 0L)
                    .toDuration(DurationUnit.MILLISECONDS)

            if (token.value.isExpired) {
                fetchTokenLock.withLock {
                    // Checked again under the lock because another coroutine may have stored a
                    // fresh token while this one waited.
                    if (token.value.isExpired) {
                        logger.debug { "Requesting access token: " / named("clientId", clientId) }

                        val tokenResponse =
                            recover({
                                // This separate client on the same engine does not have this
                                // plugin installed, so the token request cannot recurse into it.
                                HttpClient(this@createClientPlugin.client.engine).use { c ->
                                    with(ClientCredentialsGrant) {
                                        requestToken(
                                            c,
                                            tokenEndpointUrl,
                                            clientId,
                                            clientSecret
                                        )
                                    }
                                }
                            }) { error: Oauth2TokenErrorResponse ->
                                throw TokenRequestFailedException(error)
                            }

                        // Expiry is moved earlier by the timeout threshold. For example, 3600 s
                        // with 5000 ms connect and 10000 ms request timeouts gives now + 3585 s. A
                        // missing expiry gives a time at or before now, so the next request
                        // fetches again.
                        token.value = OAuth2AccessTokenData(
                            tokenResponse.accessToken,
                            Clock.System.now() - tokenExpiryThreshold +
                                (tokenResponse.accessTokenExpirySeconds ?: 0).toDuration(DurationUnit.SECONDS)
                        )
                    }
                }
            }

            request.headers.append(HttpHeaders.Authorization, "Bearer ${token.value.accessToken}")
        }
    })
}

private data class OAuth2AccessTokenData(
    val accessToken: String,
    val expiryTimestamp: Instant
) {
    val isExpired: Boolean
        get() = expiryTimestamp < Clock.System.now()

    companion object {

        // DISTANT_PAST makes isExpired true at once.
        val Expired = OAuth2AccessTokenData("", Instant.DISTANT_PAST)
    }
}
