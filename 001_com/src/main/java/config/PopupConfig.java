package config;

/**
 * Which product the profile assignment popup of the details page assigns: the product shown, or
 * first the product that stands in for it (the full book of a sample, the subscription of an
 * issue), whose entitlement the profiles share.
 */
public final class PopupConfig {

    private PopupConfig() {
    }

    public static boolean useMainProduct() {
        return false;
    }
}
