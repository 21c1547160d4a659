/*
 * Holds one place result: name, address, lat and lon as doubles, and a map_url string.
 */
package com.pelnevik.keyboard.network

data class PlaceOption(
    val name: String,
    val address: String,
    val lat: Double,
    val lon: Double,
    val map_url: String
)
