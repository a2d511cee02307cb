/*
 * Wraps level info with a status flag; data may be null.
 */
package com.valrono.app.api

data class LevelInfoResponse(
    val status: Boolean,
    val data: LevelInfoData?
)
