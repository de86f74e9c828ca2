/*
 * Reads the license entry at META-INF/rights.xml inside a zip-format publication file.
 */
package drm

class RightsZipSource(filePath: String) : ZipEntryReader(filePath, "META-INF/rights.xml")
