/*
 * Holds current and next level, integer progress, expense needed and the level list.
 */
package com.valrono.app.api

import com.google.gson.annotations.SerializedName

/**
 * SerializedName maps snake_case JSON keys to these camelCase names.
 */
data class LevelInfoData(
    @SerializedName("current_level") val currentLevel: String,
    @SerializedName("next_level") val nextLevel: String,
    val progress: Int,
    @SerializedName("expense_needed") val expenseNeeded: String,
    @SerializedName("all_levels") val allLevels: List<LevelItem>
)
