/*
 * Names the two custom shop lists: wish list and recently viewed.
 */
package com.bn.nook.constants;

public final class ShopConstants {
    public enum CustomList {
        WishList,
        RecentlyViewed
    }
}
