/*
 * Builds the resource container that reads a publication's rights entry from the file at a path.
 */
package drm

object ContainerFactory {
    fun create(filepath: String): ResourceContainer = RightsZipSource(filepath)
}
