/*
 * Builds broadcast action strings for cloud notifications by appending a dot and a name to the
 * notification prefix; the private constructor leaves only static use.
 */
package bn.services.cloudproxy;

public class BnCloudNotificationManager {
    public static final String HANDLE_NOTIFICATION_PREFIX = "com.bn.cloud.notification.HANDLE_NOTIFICATION";
    public static final String NOTIFICATION_DATA = "notification";

    private BnCloudNotificationManager() {
    }

    public static String toIntentAction(Enum anEnum) {
        // An enum is turned into a name through its toString, so a constant FOO yields the prefix
        // followed by ".FOO".
        return toIntentAction(anEnum.toString());
    }

    public static String toIntentAction(String aStr) {
        return "com.bn.cloud.notification.HANDLE_NOTIFICATION." + aStr;
    }
}
