// Stand-in for the Readium toolkit's content protection: a DRM scheme that the publication opener
// is given. The stand-in opener unlocks nothing, so it calls none.
package org.readium.r2.shared.publication.protection

interface ContentProtection
