package com.mibedor.wallpapers.adapter

/**
 * What tapping a start screen entry does.
 */
enum class AppAction {
    GoToMain, OpenAppInGp, Rate, MoreApps
}
