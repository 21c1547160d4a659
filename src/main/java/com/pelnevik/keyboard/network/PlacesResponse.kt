/*
 * Wraps a list of PlaceOption values, which is empty when none is passed.
 */
package com.pelnevik.keyboard.network

data class PlacesResponse(
    val options: List<PlaceOption> = emptyList()
)
