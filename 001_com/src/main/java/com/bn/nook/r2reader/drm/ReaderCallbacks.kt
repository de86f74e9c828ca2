package com.bn.nook.r2reader.drm

import drm.LicenseLoader
import org.readium.r2.shared.publication.protection.ContentProtection

/**
 * The content protection of the store's EPUB DRM: the publication opener is handed it, and it
 * reaches the book's license through [loader].
 */
class ReaderCallbacks(val loader: LicenseLoader) : ContentProtection
