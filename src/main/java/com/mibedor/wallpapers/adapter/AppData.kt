/*
 * Describes one list entry by resource ids; bundleId defaults to 0 and is read only for
 * OpenAppInGp entries.
 */
package com.mibedor.wallpapers.adapter

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class AppData(
    @DrawableRes val iconResId: Int,
    @StringRes val titleResId: Int,
    @StringRes val subtitleResId: Int,
    val action: AppAction,
    @StringRes var bundleId: Int = 0,
)
