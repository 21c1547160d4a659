/*
 * Holds an owner flag and device id, defaulting to false and empty.
 */
package com.pelnevik.keyboard.network

data class OwnerClaimResponse(val owner: Boolean = false, val device_id: String = "")
