package com.pelnevik.keyboard.data

/**
 * Pure IME component-id lookup. An input method id may be given either as the fully-qualified
 * id or as the shorthand without the package prefix, so both forms resolve to the same keyboard.
 */
object IntegrationStatus {

    fun matches(configuredId: String, packageName: String, className: String): Boolean {
        if (
            configuredId.isBlank() || packageName.isBlank() ||
            className.isBlank()
        ) return false

        // Example: package "com.x" and class "com.x.Ime" accept "com.x/com.x.Ime" and
        // "com.x/.Ime", compared ignoring case.
        val normalizedClass = if (className.startsWith("$packageName.")) {
            className.removePrefix("$packageName.")
        } else {
            className
        }
        return setOf(
            "$packageName/$className",
            "$packageName/.$normalizedClass"
        ).any { it.equals(configuredId, ignoreCase = true) }
    }

    fun isEnabled(
        configuredIds: Collection<String>,
        packageName: String,
        className: String
    ): Boolean = configuredIds.any {
        matches(
            it,
            packageName,
            className
        )
    }
}
