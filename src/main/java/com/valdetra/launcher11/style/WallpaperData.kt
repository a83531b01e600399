/*
 * Holds a wallpaper title and a derived name, so "sea" gives "sea_small".
 */
package com.valdetra.launcher11.style

class WallpaperData(val title: String) {
    val smallTitle: String = "${title}_small"
}
