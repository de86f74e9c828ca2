/*
 * Turns a product's media DRM id into a label of the form "NNN - description", falling back to
 * "NA" for anything it cannot resolve. One overload reads the id from a Product. The other first
 * looks up a locker product by EAN with a blocking call, passes it to the first overload and then
 * closes it. Descriptions come from a fixed map keyed 101 through 199.
 */
package com.lorvoro.usage

import android.content.Context
import com.bn.nook.model.product.Product
import com.bn.nook.model.product.Products
import java.util.Locale

object MediaDrmIdDescription {
    /**
     * NA is returned whole for null input or an id that cannot be read, and takes the
     * description's place when the id has no entry.
     */
    private const val NA = "NA"

    @JvmStatic
    fun from(product: Product?): String {
        if (product == null) {
            return NA
        }
        val id: Int
        // Any Exception from getMediaDrmId yields plain "NA" with no number.
        try {
            id = product.getMediaDrmId()
        } catch (e: Exception) {
            return NA
        }
        val desc = sDescriptions[id]
        // Locale.US formats the number the same way whatever the device locale, and %03d pads to
        // three characters. For example, 104 gives "104 - ePub with No DRM", 7 gives "007 - NA"
        // and -5 gives "-05 - NA".
        return String.format(Locale.US, "%03d - %s", id, desc ?: NA)
    }

    @JvmStatic
    fun from(context: Context?, ean: String?): String {
        // A null context or EAN returns NA before any lookup.
        if (context == null) {
            return NA
        }
        if (ean == null) {
            return NA
        }
        // The lookup blocks the calling thread; if it returns null, from(null) gives NA and the
        // close call is skipped.
        val product = Products.newLockerProductFromEanBlocking(context, ean)
        // The label is built before close because from reads the product.
        val description = from(product)
        product?.close()
        return description
    }

    /**
     * Each key from 101 to 199 appears once; any id outside this set still prints its number but
     * with NA as the description. The text is returned exactly as written here.
     */
    private val sDescriptions: Map<Int, String> = mapOf(
        101 to "PDB with eReader DRM",
        102 to "PDB with No DRM",
        103 to "ePub with eReader DRM",
        104 to "ePub with No DRM",
        105 to "ePub with ACS4 DRM",
        106 to "PDF with eReader DRM",
        107 to "PDF with No DRM",
        108 to "PDF with ACS4 DRM",
        109 to "ePub magazine issue / Gray Scale (gs) with No DRM",
        110 to "ePub magazine issue / Low Resolution Color (lrc)  with No DRM",
        111 to "ePub magazine issue / High Resolution Color (hrc) with No DRM",
        112 to "ePub magazine issue / High Resolution Color Wide (hrcw) with No DRM",
        113 to "ePub magazine issue / Digital Reproduction (drp) with No DRM",
        114 to "ePub magazine issue / Digital Reproduction Wide (drpw) with No DRM",
        115 to "ePub magazine issue / Gray Scale (gs) with eReader DRM",
        116 to "ePub magazine issue / Low Resolution Color (lrc)  with eReader DRM",
        117 to "ePub magazine issue / High Resolution Color (hrc) with eReader DRM",
        118 to "ePub magazine issue / High Resolution Color Wide (hrcw) with eReader DRM",
        119 to "ePub magazine issue / Digital Reproduction (drp) with eReader DRM",
        120 to "ePub magazine issue / Digital Reproduction Wide (drpw) with eReader DRM",
        121 to "ePib - Tier 1 with eReader DRM",
        122 to "ePib - Tier 2 with eReader DRM",
        123 to "ePib - Tier 3 with eReader DRM",
        124 to "Enhanced ePub with eReader DRM",
        125 to "Enhanced ePub Premium with eReader DRM",
        126 to ".issue / ECM Adobe with No DRM",
        127 to ".issue / ECM Woodwing with No DRM",
        128 to ".issue / ECM Balthaser with No DRM",
        129 to "PDB - Google Public Domain with No DRM",
        130 to "ePub - Internet Archive Public Domain with No DRM",
        131 to "ePub - Google Public Domain with No DRM",
        132 to "ePub newspaper issue / Gray Scale (gs) with No DRM",
        133 to "ePub newspaper issue / Low Resolution Color (lrc)  with No DRM",
        134 to "ePub newspaper issue / High Resolution Color (hrc) with No DRM",
        135 to "ePub newspaper issue / High Resolution Color Wide (hrcw) with No DRM",
        136 to "ePub newspaper issue / Digital Reproduction (drp) with No DRM",
        137 to "ePub newspaper issue / Digital Reproduction Wide (drpw) with No DRM",
        138 to "ePub newspaper issue / Gray Scale (gs) with eReader DRM",
        139 to "ePub newspaper issue / Low Resolution Color (lrc)  with eReader DRM",
        140 to "ePub newspaper issue / High Resolution Color (hrc) with eReader DRM",
        141 to "ePub newspaper issue / High Resolution Color Wide (hrcw) with eReader DRM",
        142 to "ePub newspaper issue / Digital Reproduction (drp) with eReader DRM",
        143 to "ePub newspaper issue / Digital Reproduction Wide (drpw) with eReader DRM",
        144 to "ePub newspaper issue / hff with DRM",
        145 to "ePub newspaper issue /hff with no DRM",
        146 to "ePub magazine issue / hff with DRM",
        147 to "ePub magazine issue / hff with no DRM",
        148 to "ePib - Tier 2 with NO DRM (Samples)",
        149 to "NOOKextra apk",
        150 to "ePibf - Tier 3 with eRader DRM",
        151 to "Woodwing Magazine issue with No DRM",
        152 to "Adobe Magazine issue with No DRM",
        153 to "Enhanced ePub Premium with No DRM (Samples)",
        154 to "ePib - Tier 1 with NO DRM (Samples)",
        155 to "ePib - Tier 3 with NO DRM (Samples)",
        156 to "ePibf - Tier 3 with NO DRM (Samples)",
        157 to "ePub, Pottermore, DRM",
        158 to "DRP eBook with DRM",
        159 to "DRP eBook no DRM",
        160 to "ePub JSON - Web Reader",
        161 to "ePub JSON- Web Reader IA",
        162 to "Comic Book Archive DRM",
        163 to "Comic Book Archive No DRM",
        164 to "Non-sellable Downloads",
        165 to "Retail Catalog DRP no DRM",
        166 to "ePub 3 with eReader DRM",
        167 to "ePub 3 with No DRM",
        168 to "Enhanced ePub 3 with eReader DRM",
        169 to "Enhanced ePub no DRM",
        170 to "Kid Tier 1 to 3 ePub3 with eReader DRM",
        171 to "Kid Tier 1 to 3 ePub3 no DRM",
        172 to "Downloadable Video - SD",
        173 to "Downloadable Video - HD",
        174 to "Retail Catalog DRP HD no DRM",
        175 to "ePub magazine issue / Digital Reproduction (drpHD) with No DRM",
        176 to "ePub magazine issue / Digital Reproduction (drphd) with eReader DRM",
        177 to "ePub newspaper issue / Digital Reproduction (drphd) with No DRM",
        178 to "Woodwing Magazine issue with No DRM HD",
        179 to "Adobe Magazine issue with No DRM HD",
        180 to "Woodwing Magazine issue with No DRM HD 7",
        181 to "Woodwing Magazine issue with No DRM HD 9",
        182 to "Adobe Magazine issue with No DRM HD 7",
        183 to "Adobe Magazine issue with No DRM HD 9",
        184 to "ePub with eReader DRM - smaller file size",
        185 to "ePub with No DRM - smaller file size",
        186 to "ePub - Glose",
        187 to "ePub3FXL - Tier 1 with eReader DRM",
        188 to "ePub3FXL - Tier 2 with eReader DRM",
        189 to "ePub3FXL - Tier 3 with eReader DRM",
        190 to "ePub3FXL - Tier 1 with eReader No DRM",
        191 to "ePub3FXL - Tier 2 with eReader No DRM",
        192 to "ePub3FXL - Tier 3 with eReader No DRM",
        193 to "Findaway",
        194 to "Black and white e-comic DRM",
        195 to "Black and white e-comic no DRM",
        196 to "ePub3 with NCX with eReader DRM",
        197 to "ePub3 with NCX with No DRM",
        198 to "ePub3 without NCX with eReader DRM",
        199 to "ePub3 without NCX with No DRM",
    )

}
