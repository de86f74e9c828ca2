/*
 * Plants one friend recommendation straight into the inherited server's recommendation store,
 * signs the reader in, and waits until the client recommendation provider holds three rows: the
 * planted magazine and two more that the account's sync delivers. It then waits for that sync to
 * end, counts the sync start broadcasts, refreshes from the library home's menu, and waits for a
 * later start and its end. The row count staying at three shows that the refresh added no
 * duplicates.
 */
package bn.ereader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import com.bn.gpb.community.CommunityRecommend.FriendRecommendationInfoV2;
import com.bn.gpb.productinfo.v2.ProductInfo.ProductV2;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.db.Recommendations;
import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryV2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The recommendations that friends sent come in with the sync after sign-in and land in the recommendation provider. */
@RunWith(RobolectricTestRunner.class)
public class RecommendationSyncTest extends CloudTestBase {
    /**
     * Reads the provider's client rows as "title / first name / message" strings, sorted by
     * product_title so the list can be compared with a fixed string; the try block closes the
     * cursor.
     */
    private static List<String> recommended() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Recommendations.CONTENT_URI_CLIENT,
                new String[] {"product_title", "contact_first_name", "contact_message"}, null, null, "product_title")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + " / " + c.getString(1) + " / " + c.getString(2));
            }
        }
        return rows;
    }

    /** The syncs started so far, by their start broadcasts: a short sync may begin and end between two looks at isSyncing. */
    private static long syncStarts() {
        // Counts every intent the shadow application has recorded with the sync event action and
        // status extra 2; intents without that extra default to -1 and are left out. The count
        // only grows, so callers compare it with an earlier value.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.bn.nook.intent.action.sync.event".equals(i.getAction())
                        && i.getIntExtra("com.bn.intent.extra.sync.event.status", -1) == 2).count();
    }

    @Test
    public void friendsRecommendationsArriveWithTheSync() throws Exception {
        // a friend's recommendation of a magazine, as the cloud keeps it
        FriendRecommendationInfoV2 magazine = FriendRecommendationInfoV2.newBuilder().setRecId("rec-3").setContactAccountId("1002")
                .setFirstName("Kit").setMessage("The spring issue.").setProduct(ProductV2.newBuilder().setEan("9780000000073")
                        .addTitles("Harbour Monthly").setProductTypeValue(2)).build();
        // The server's private recommend object keeps recommendations per account email, then per
        // rec id; the reader's map must already exist, because get has no fallback.
        Map<String, Map<String, Object>> byAccount = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "recommend"), "byAccount");
        byAccount.get("reader@example.com").put("rec-3", ReflectionHelpers.callConstructor(Class.forName("cloudapi.RecommendCommands$Recommendation"),
                ReflectionHelpers.ClassParameter.from(FriendRecommendationInfoV2.class, magazine),
                ReflectionHelpers.ClassParameter.from(long.class, System.currentTimeMillis())));

        LibraryV2Activity home = signInToLibrary("reader@example.com", "ReadMore1");
        waitFor("the recommendations", () -> recommended().size() == 3);
        assertEquals("[Harbour Monthly / Kit / The spring issue., The River Keeper / Kit / You will love the lighthouse in this one., "
                + "Winter Orchard / Kit / Read it in one winter evening.]", recommended().toString());
        // the sync kept its anchor: the next one adds none of them again
        waitFor("the sync's end", () -> !CloudUtils.getSyncManager().isSyncing());
        ShadowChoreographer.setPaused(true);
        // This count is taken before the click, so the wait below needs a start that came after
        // the refresh; without it, the end check could pass before the refresh's sync had even
        // begun.
        long started = syncStarts();
        shadowOf(home).clickMenuItem(R.id.action_refresh);
        waitFor("the refresh's sync", () -> syncStarts() > started);
        waitFor("the refresh's end", () -> !CloudUtils.getSyncManager().isSyncing());
        assertEquals(3, recommended().size());
    }
}
