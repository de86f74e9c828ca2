/*
 * Robolectric tests of the older screens, each opening home first through GamesApi. The sign-in
 * action must resolve to ShowLoginActivity. A comment and rating entered in AddCommentsActivity
 * must be readable back through CommentService and GamesService. The LoginHelper dialog must show
 * its web page, and the saved sign-in token must be stored as different text on each save while
 * still decrypting to the same token.
 */
package com.adobe.mobile_playpanel;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;

import com.adobe.app.AppManager;
import com.adobe.app.LoginType;
import com.adobe.core.entity.CommentItem;
import com.adobe.core.webapis.CommentService;
import com.adobe.core.webapis.GamesService;
import com.adobe.mobile_playpanel.util.CodecHelper;
import com.adobe.mobile_playpanel.util.LoginHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Job 10: the older sign-in screen answers its action and its dialog shows its page; the comment screen sends a rating and a comment. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

    @Test
    public void signInOpensAndACommentWithRatingIsSent() throws Exception {
        MainActivity main = GamesApi.openHome().get();
        // Resolving the action string tests the manifest's intent filter, not any code in the
        // activity.
        ResolveInfo signIn = main.getPackageManager().resolveActivity(new Intent("COM.ADOBE.LOGIN_ACTIVITY.ACTION"), 0);
        assertEquals(ShowLoginActivity.class.getName(), signIn.activityInfo.name);
        Robolectric.buildActivity(ShowLoginActivity.class).setup();

        // The game id travels as the gameId extra; the comment and rating are later read back
        // under the same id.
        AddCommentsActivity add = Robolectric.buildActivity(AddCommentsActivity.class,
                new Intent(main, AddCommentsActivity.class).putExtra("gameId", "g1012")).setup().get();
        ((EditText) add.findViewById(R.id.add_comments_text)).setText("Great towers");
        ((RatingBar) add.findViewById(R.id.add_comments_rating)).setRating(4);
        add.findViewById(R.id.add_comments_submit).performClick();
        // The activity finishing is the sign that submit went through, so the reads below come
        // after it.
        assertTrue(GamesApi.await(add::isFinishing));

        List<CommentItem> comments = CommentService.getForGame("g1012");
        // The newest comment is taken to be the last one in the list.
        assertEquals("Great towers", comments.get(comments.size() - 1).getText());
        // A delta of 0 demands exactly the 4 set on the rating bar.
        assertEquals(4f, GamesService.getGameRating("g1012"), 0f);
    }

    @Test
    public void olderSignInDialogShowsItsPage() throws Exception {
        MainActivity main = GamesApi.openHome().get();
        // Only the fragment manager and login type carry real values; the rest are null, 0 and
        // false. The dialog exists only some time after this call returns, which is why the test
        // waits for it.
        LoginFragment login = LoginHelper.showLoginDialog(main.getSupportFragmentManager(), null, 0, false, LoginType.AdobeID);
        assertTrue(GamesApi.await(() -> login.getDialog() != null && login.getDialog().isShowing()));
        WebView page = login.getDialog().findViewById(R.id.loginWebview);
        assertTrue(page.isShown());
        // Robolectric's WebView measures no content; the area that holds the page has its height.
        assertTrue(((View) page.getParent()).getHeight() > 0);
    }

    @Test
    public void theSignedInTokenIsStoredUnderAFreshIvEachTime() throws Exception {
        GamesApi.openHome();
        ShowLoginActivity signIn = Robolectric.buildActivity(ShowLoginActivity.class).setup().get();
        // Each click saves the sign-in token to the file named crypted, so two clicks give two
        // saves of one token.
        signIn.findViewById(R.id.btn_dummy).performClick();
        String first = new String(Files.readAllBytes(signIn.getFileStreamPath("crypted").toPath()));
        signIn.findViewById(R.id.btn_dummy).performClick();
        String second = new String(Files.readAllBytes(signIn.getFileStreamPath("crypted").toPath()));
        // The same token gives another stored text each time, and that text reads back as the token.
        assertNotEquals(first, second);
        assertEquals("testToken", CodecHelper.decrypt(second, AppManager.getCryptKey()));
    }
}
