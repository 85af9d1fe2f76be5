/*
 * Unchecked exception that carries the token error response and puts its text in the message.
 */
package xyz.solteria.oauth2.ktor.client

import xyz.solteria.oauth2.core.Oauth2TokenErrorResponse

class TokenRequestFailedException(val tokenErrorResponse: Oauth2TokenErrorResponse) : RuntimeException("Token request failed: $tokenErrorResponse")
