/*
 * Reads key=value parameters and a plain identifier from a locator's fragments.
 */
package app.util

import java.util.Locale
import publication.Locator

/**
 * Fragments "#Id=a&x" and "b=c" yield {id=a, b=c}: keys are lowercased, and pieces without exactly
 * one '=' are dropped.
 */
fun Locator.Locations.toParamMap() = fragments()
    .map { it.removePrefix("#") }
    .joinToString("&")
    .split("&")
    .filterNot { it.startsWith("=") }
    .map { it.split("=") }
    .filter { it.size == 2 }
    .associate {
        it[0].trim().lowercase(Locale.ROOT) to it[1].trim()
    }

fun Locator.Locations.firstIdentifier() =
    (fragments().firstOrNull { it.isNotBlank() && !it.contains("=") } ?: toParamMap()["id"] ?: toParamMap()["name"])?.removePrefix("#")
