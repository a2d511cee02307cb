/*
 * Holds an upload's success flag and a URL that may be null.
 */
package com.valrono.app.api

data class UploadResponse(val status: Boolean, val url: String?)
