package com.pelnevik.keyboard.network

/**
 * Body of the place search: the text the places are looked up from.
 */
data class PlacesRequest(
    val text: String
)
