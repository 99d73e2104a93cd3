package com.mibedor.wallpapers.app

/**
 * The action an ad grants once it has been watched.
 */
enum class RewardedType {
    None, NextScreen, SetAsWallpaper, SaveToGallery, SetCroppedAsWallpaper, SaveCroppedToGallery
}
