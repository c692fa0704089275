/*
 * A query parameter as a name and a value, both non-null.
 */
package util

data class QueryParam(
    val name: String,
    val value: String
)
