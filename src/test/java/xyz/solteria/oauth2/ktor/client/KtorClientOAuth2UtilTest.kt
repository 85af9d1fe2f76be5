/*
 * Tests configureTokenAuth with one MockEngine that serves both the token endpoint and the API.
 * Requests to /token are recorded and answered with a body built from the running count of token
 * requests. Any other path gets 200 after its Authorization header is stored in bearers. Since the
 * nth token is named t<n>, each recorded Bearer value shows which token request it came from.
 */
package xyz.solteria.oauth2.ktor.client

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.respondOk
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.get
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import solteria.logging.api.Logger
import xyz.solteria.oauth2.core.Oauth2TokenErrorResponse

class KtorClientOAuth2UtilTest {

    private val tokenRequests = mutableListOf<HttpRequestData>()
    private val bearers = mutableListOf<String>()

    // The plugin's token client shares this engine.
    private fun client(status: HttpStatusCode = HttpStatusCode.OK, tokenBody: (Int) -> String) =
        HttpClient(MockEngine { request ->
            if (request.url.encodedPath == "/token") {
                tokenRequests += request
                // The list already holds this request, so the first token request passes 1 and
                // yields access token t1.
                respond(tokenBody(tokenRequests.size), status)
            } else {
                bearers += request.headers[HttpHeaders.Authorization].toString()
                respondOk()
            }
        }) {
            configureTokenAuth("https://auth.test/token", "my-app", "s3cret", Logger())
        }

    @Test
    fun sendsBearerTokenOfClientCredentialsGrant() = runBlocking {
        // Redirects standard error, where Logger writes, so the debug line can be asserted below.
        val log = ByteArrayOutputStream().also { System.setErr(PrintStream(it)) }
        client { """{"access_token":"t$it","expires_in":3600}""" }.get("https://api.test/")

        assertEquals(listOf("Bearer t1"), bearers)
        val tokenRequest = tokenRequests.single()
        assertEquals("Basic bXktYXBwOnMzY3JldA==", tokenRequest.headers[HttpHeaders.Authorization])
        assertEquals("client_credentials", (tokenRequest.body as FormDataContent).formData["grant_type"])
        assertContains(log.toString(), "DEBUG Requesting access token: clientId=my-app")
    }

    @Test
    fun reusesTokenUntilExpiryMovedEarlierByTimeouts() = runBlocking {
        // Lifetime, connect timeout (request timeout twice it), second Bearer
        for ((expiresIn, timeout, secondBearer) in listOf(
            Triple(""","expires_in":3600""", 5000L, "Bearer t1"),
            Triple(""","expires_in":14""", 5000L, "Bearer t2"),
            Triple("", null, "Bearer t2")
        )) {
            bearers.clear()
            tokenRequests.clear()
            val client = client { """{"access_token":"t$it"$expiresIn}""" }
            // Each case makes two API calls, with the connect timeout as given and the request
            // timeout doubled, or with neither when null. With 3600 s the first token is reused;
            // with 14 s, or with no expires_in, a second token t2 is fetched.
            repeat(2) {
                client.get("https://api.test/") {
                    timeout { connectTimeoutMillis = timeout; requestTimeoutMillis = timeout?.times(2) }
                }
            }
            assertEquals(listOf("Bearer t1", secondBearer), bearers)
        }
    }

    @Test
    fun failsWithTokenErrorResponseOfServer() = runBlocking {
        // A 401 from the token endpoint makes the API call itself throw, carrying the parsed error
        // body.
        val e = assertFailsWith<TokenRequestFailedException> {
            client(HttpStatusCode.Unauthorized) { """{"error":"invalid_client","error_description":"bad secret"}""" }
                .get("https://api.test/")
        }
        assertEquals(Oauth2TokenErrorResponse("invalid_client", "bad secret"), e.tokenErrorResponse)
    }
}
