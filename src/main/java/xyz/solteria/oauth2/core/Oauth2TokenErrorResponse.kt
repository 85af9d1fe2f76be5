/*
 * Holds the error and optional error_description of a failed token request.
 */
package xyz.solteria.oauth2.core

data class Oauth2TokenErrorResponse(val error: String, val errorDescription: String?)
