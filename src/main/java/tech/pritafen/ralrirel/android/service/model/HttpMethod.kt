/*
 * Maps each supported HTTP verb to its uppercase name and the matching Ktor method object.
 */
package tech.pritafen.ralrirel.android.service.model

/**
 * Both values are fixed per constant, so each enum entry always yields the same Ktor method.
 */
enum class HttpMethod(val method: String, val ktorMethod: io.ktor.http.HttpMethod) {
    GET("GET", io.ktor.http.HttpMethod.Get),
    POST("POST", io.ktor.http.HttpMethod.Post),
    PUT("PUT", io.ktor.http.HttpMethod.Put),
    DELETE("DELETE", io.ktor.http.HttpMethod.Delete),
    PATCH("PATCH", io.ktor.http.HttpMethod.Patch),
    HEAD("HEAD", io.ktor.http.HttpMethod.Head),
    OPTIONS("OPTIONS", io.ktor.http.HttpMethod.Options)
}
