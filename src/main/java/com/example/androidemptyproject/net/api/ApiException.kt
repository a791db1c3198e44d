/*
 * Runtime exception that pairs an optional error code with a message; the one-argument constructor
 * leaves the code null.
 */
package com.example.androidemptyproject.net.api

class ApiException(
    val errorCode: Int?,
    val errorMessage: String
) : RuntimeException(errorMessage) {
    constructor(errorMessage: String) : this(null, errorMessage)

    override fun toString(): String =
        "ApiException(code=$errorCode, message=$errorMessage)"
}
