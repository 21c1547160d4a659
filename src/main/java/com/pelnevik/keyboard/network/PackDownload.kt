/*
 * Bundles a not-modified flag, downloaded text and an optional etag value.
 */
package com.pelnevik.keyboard.network

data class PackDownload(val notModified: Boolean, val text: String, val etag: String?)
