package com.pelnevik.keyboard.network

/**
 * Body of the owner claim: the code that grants owner rights.
 */
data class OwnerClaimRequest(
    val code: String
)
