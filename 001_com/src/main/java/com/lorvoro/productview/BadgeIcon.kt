/*
 * Maps a product's badge state to one of six drawable-backed icons. fromBadgeInfo runs a fixed
 * order of checks on the BadgeInfo and its product, and only in its last case consults a
 * tag-to-icon table that the companion's init block fills when the companion is first used.
 */
package com.lorvoro.productview

import android.content.Context
import androidx.annotation.DrawableRes
import com.bn.nook.model.product.Product
import com.lorvoro.app.lib.R.drawable as DrawableRes2

enum class BadgeIcon(@DrawableRes val drawableId: Int) {
  DOWNLOAD(DrawableRes2.bn_badge_download),
  RECOMMENDED(DrawableRes2.bn_badge_resize_ic_recommend),
  SDCARD(DrawableRes2.ic_sdcard),
  STACK_COUNT(DrawableRes2.bn_badge_circle),
  ARCHIVED(DrawableRes2.ic_archived),
  CLEAR_DOWNLOAD(DrawableRes2.ic_clear_download);

  companion object
  {
    // Keyed by BadgeInfo.Tag; a tag with no entry makes the lookup return null, so no badge icon
    // is chosen.
    private val sTypeLookup: MutableMap<BadgeInfo.Tag?, BadgeIcon?> = LinkedHashMap<BadgeInfo.Tag?, BadgeIcon?>()

    @JvmStatic
    fun fromBadgeInfo(context: Context?, badgeInfo: BadgeInfo?): BadgeIcon? {
      var badgeIcon: BadgeIcon? = null
      if (badgeInfo == null) {
        badgeIcon = null
      } else {
        val product: Product? = badgeInfo.getProduct()
        if (product == null) {
          badgeIcon = null
        } else if (!product.isBadgeable()) {
          badgeIcon = null
        } else if (badgeInfo.isHideBadge()) {
          badgeIcon = null
        } else if (product.isStack()) {
          badgeIcon = STACK_COUNT
        } else {
          badgeIcon = sTypeLookup.get(badgeInfo.getStatusButtonTagToShow(context))
        }
      }
      return badgeIcon
    }

    init {
      BadgeIcon.Companion.sTypeLookup.put(
        BadgeInfo.Tag.RECOMMENDED,
        BadgeIcon.RECOMMENDED
      )
      BadgeIcon.Companion.sTypeLookup.put(
        BadgeInfo.Tag.DOWNLOAD,
        BadgeIcon.DOWNLOAD
      )
      BadgeIcon.Companion.sTypeLookup.put(
        BadgeInfo.Tag.SDCARD,
        BadgeIcon.SDCARD
      )
      BadgeIcon.Companion.sTypeLookup.put(
        BadgeInfo.Tag.STACK_COUNT,
        BadgeIcon.STACK_COUNT
      )
      BadgeIcon.Companion.sTypeLookup.put(
        BadgeInfo.Tag.ARCHIVED,
        BadgeIcon.ARCHIVED
      )
      BadgeIcon.Companion.sTypeLookup.put(
        BadgeInfo.Tag.CLEAR_DOWNLOAD,
        BadgeIcon.CLEAR_DOWNLOAD
      )
    }
  }
}
