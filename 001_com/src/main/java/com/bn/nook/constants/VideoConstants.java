/*
 * Maps rating-system names and rating codes to the Rating enum and tells whether a user's
 * preferences auto-entitle them to a rating. RatingType pairs a display name with one of two
 * EnumSets filled in the static block, and getRating searches only that set, falling back to
 * MPAA_NR. Rating carries the code string and, for some ratings, the name of the preference flag
 * checked through Profile.PermissionsAndPreferences.
 */
package com.bn.nook.constants;

import com.bn.nook.model.profile.Profile;

import java.util.EnumSet;
import java.util.Iterator;

public class VideoConstants {
    public enum RatingType {
        /**
         * Each type holds the set object declared below, so its members are the ones the static
         * block adds.
         */
        MPAA("MPAA", MPAARatings), 
        USTV("US TV", USTVRatings);
        
        private final String ratingTypeString;
        private EnumSet<Rating> ratingSet;

        RatingType(String ratingTypeString, EnumSet<Rating> ratingSet) {
            this.ratingTypeString = ratingTypeString;
            this.ratingSet = ratingSet;
        }
        
        public String getRatingTypeString() {
            return ratingTypeString;
        }
        
        public EnumSet<Rating> getRatingSet() {
            return ratingSet;
        }
    }

    public enum Rating {
        MPAA_G("G", "entitleVideoRatedG"),
        MPAA_PG("PG", "entitleVideoRatedPG"),
        MPAA_PG13("PG13", "entitleVideoRatedPG13"),
        MPAA_R("R"),
        MPAA_NC17("NC17"),
        MPAA_NR("NR"),
        MPAA_X("X"),
        USTV_TVY("TVY", "entitleVideoRatedTVY"),
        USTV_TVY7("TVY7", "entitleVideoRatedTVY7"),
        USTV_TVY7FV("TVY7FV"),
        USTV_TVG("TVG", "entitleVideoRatedTVG"),
        USTV_TV14("TV14", "entitleVideoRatedTV14"),
        USTV_TVPG("TVPG"),
        USTV_TVMA("TVMA"),
        BBFC_U("U", "entitleVideoUKRatedU"),
        /**
         * Shares the code PG with MPAA_PG; getRating tells such codes apart only by the rating
         * type it is given.
         */
        BBFC_PG("PG", "entitleVideoUKRatedPG"),
        BBFC_12A("12A", "entitleVideoUKRated12A"),
        BBFC_12("12", "entitleVideoUKRated12"),
        BBFC_15("15", "entitleVideoUKRated15"),
        BBFC_18("18"),
        BBFC_R18("R18"),
        UNKNOWN("matches nothing");

        private final String ratingString;
        private final String autoEntitlementPreference;

        /**
         * Ratings built this way have no preference name, so isAutoEntitled is false for them.
         */
        Rating(String ratingString) {
            this(ratingString, null);
        }

        Rating(String ratingString, String autoEntitlementPreference) {
            this.ratingString = ratingString;
            this.autoEntitlementPreference = autoEntitlementPreference;
        }
        
        public String getRatingString() {
            return ratingString;
        }
        
        /**
         * @return true if the current user is auto-entitled to a rating via preferences.
         */
        public boolean isAutoEntitled(Profile.PermissionsAndPreferences prefs) {
            // False when prefs is null or the rating has no preference; for example MPAA_R gives
            // false, while MPAA_G asks prefs.isSet("entitleVideoRatedG").
            if (prefs != null && autoEntitlementPreference != null)
                return prefs.isSet(autoEntitlementPreference);
            else
                return false;
        }
    }

    private static EnumSet<Rating> MPAARatings = EnumSet.noneOf(Rating.class);
    private static EnumSet<Rating> USTVRatings = EnumSet.noneOf(Rating.class);
    static {
        MPAARatings.add(Rating.MPAA_G);
        MPAARatings.add(Rating.MPAA_PG);
        MPAARatings.add(Rating.MPAA_PG13);
        MPAARatings.add(Rating.MPAA_R);
        MPAARatings.add(Rating.MPAA_NC17);
        MPAARatings.add(Rating.MPAA_NR);
        MPAARatings.add(Rating.MPAA_X);

        USTVRatings.add(Rating.USTV_TVY);
        USTVRatings.add(Rating.USTV_TVY7);
        USTVRatings.add(Rating.USTV_TVY7FV);
        USTVRatings.add(Rating.USTV_TVG);
        USTVRatings.add(Rating.USTV_TV14);
        USTVRatings.add(Rating.USTV_TVPG);
        USTVRatings.add(Rating.USTV_TVMA);

    }

    /**
     * Finds the first RatingType whose name equals type, then scans its set in declaration order
     * for a code equal to s. For example ("US TV", "TVG") gives USTV_TVG, while ("MPAA", "TVG"),
     * an unmatched type such as "BBFC", or a null type or code all give MPAA_NR; it never returns
     * UNKNOWN or a BBFC rating.
     */
    public static Rating getRating(String type, String s) {
        for (RatingType rt : RatingType.values()) {
            if (rt.getRatingTypeString().equals(type)) {
                for (Rating r : rt.getRatingSet())
                    if (r.getRatingString().equals(s)) {
                        return r;
                    }
                return Rating.MPAA_NR;
            }
        }
        return Rating.MPAA_NR;
    }
}
