/*
 * Performs the OAuth 2 client credentials token request. It posts grant_type=client_credentials as
 * a form to the token endpoint, with the client id and secret as Basic credentials, and parses the
 * JSON body. If the status is not 2xx it raises the body's error and error_description; otherwise
 * it returns access_token with the optional expires_in.
 */
package xyz.solteria.oauth2.core

import arrow.core.raise.Raise
import arrow.core.raise.ensure
import io.ktor.client.HttpClient
import io.ktor.client.request.basicAuth
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import io.ktor.http.parameters
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * RFC 6749 section 4.4, the client authenticated with HTTP Basic.
 */
object ClientCredentialsGrant {

    suspend fun Raise<Oauth2TokenErrorResponse>.requestToken(
        client: HttpClient,
        tokenEndpointUrl: String,
        clientId: String,
        clientSecret: String
    ): Oauth2TokenResponse {
        val response = client.submitForm(tokenEndpointUrl, parameters { append("grant_type", "client_credentials") }) {
            basicAuth(clientId, clientSecret)
        }
        // The body is parsed before the status check so that an error body becomes the raised
        // value; a body that is not a JSON object throws instead.
        val body = Json.parseToJsonElement(response.bodyAsText()).jsonObject

        ensure(response.status.isSuccess()) {
            Oauth2TokenErrorResponse(
                body.getValue("error").jsonPrimitive.content,
                body["error_description"]?.jsonPrimitive?.content
            )
        }
        // A missing expires_in gives a null lifetime.
        return Oauth2TokenResponse(
            body.getValue("access_token").jsonPrimitive.content,
            body["expires_in"]?.jsonPrimitive?.int
        )
    }
}

data class Oauth2TokenResponse(val accessToken: String, val accessTokenExpirySeconds: Int?)
