package bn.ereader;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.bn.nook.db.Recommendations;
import com.lorvoro.app.CloudTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The recommendations that friends sent come in with the sync after sign-in and land in the recommendation provider. */
@RunWith(RobolectricTestRunner.class)
public class RecommendationSyncTest extends CloudTestBase {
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

    @Test
    public void friendsRecommendationsArriveWithTheSync() throws Exception {
        signInToLibrary("reader@example.com", "ReadMore1");
        waitFor("the recommendations", () -> recommended().size() == 2);
        assertEquals("[The River Keeper / Kit / You will love the lighthouse in this one., "
                + "Winter Orchard / Kit / Read it in one winter evening.]", recommended().toString());
    }
}
