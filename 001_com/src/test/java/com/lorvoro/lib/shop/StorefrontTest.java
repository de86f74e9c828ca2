/*
 * Tests for the web storefront run under Robolectric against one CloudApiServer shared by both
 * tests. The first test follows the drawer's shop row through several steps: the intent it starts,
 * how the manifest resolves that intent, and a WebStorefrontActivity built from it. It ends by
 * checking the loaded store URL and the visible bottom bar. The second test calls the store page's
 * WebViewClient directly to see which local image paths it serves. Each test signs in through its
 * own LibrarySession over the same server.
 */
package com.lorvoro.lib.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebViewClient;

import cloudapi.CloudApiServer;

import com.bn.nook.widget.LinearListView;
import com.bn.nook.widget.NookWebView;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.SignInTest;
import com.lorvoro.lib.globalnav.GlobalNavListAdapter;
import com.lorvoro.lib.globalnav.TargetConfiguration;
import com.lorvoro.lib.shop.view.ShopFragment;
import com.lorvoro.lib.library.LibrarySession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** The shop's web storefront, opened from the library home's navigation drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignInTest.ShadowSleepingSystemClock.class)
public class StorefrontTest {
    /**
     * Started once before all tests and stopped after them, so both tests talk to the same server
     * instance.
     */
    private static CloudApiServer server;

    @BeforeClass
    public static void startCloud() throws Exception {
        server = new CloudApiServer().start(0);
    }

    @AfterClass
    public static void stopCloud() {
        server.stop();
    }

    @Test
    public void drawerOpensStorefrontWithItsPage() throws Exception {
        LibrarySession cloud = new LibrarySession(server);
        Activity home = cloud.signIn("reader@example.com", "ReadMore1");

        LinearListView drawer = home.findViewById(R.id.listview);
        assertNotNull("the library home has no navigation drawer", drawer);
        GlobalNavListAdapter rows = (GlobalNavListAdapter) drawer.getAdapter();
        // -1 marks that no shop row was found. The loop does not stop at a match, so with two shop
        // rows the later index wins.
        int shopRow = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getTarget(i) == TargetConfiguration.Target.HOMEHUB_SHOP) {
                shopRow = i;
            }
        }
        assertTrue("no shop row in the drawer", shopRow >= 0);
        // The click goes to the child at the adapter position. This holds only while the drawer
        // lays out one child per adapter row, in the same order.
        drawer.getChildAt(shopRow).performClick();

        // Robolectric records the started intent instead of launching it. Resolving it through the
        // package manager checks that the manifest maps the shop action to WebStorefrontActivity
        // before the test builds that activity by hand.
        Intent shop = shadowOf(home).getNextStartedActivity();
        assertEquals("com.encore.intent.action.shop", shop.getAction());
        ActivityInfo info = home.getPackageManager().resolveActivity(shop, 0).activityInfo;
        assertEquals(WebStorefrontActivity.class.getName(), info.name);

        // Built from the very intent the click produced; setup runs the activity through create,
        // start and resume before the fragment is looked up by its tag.
        WebStorefrontActivity storefront = Robolectric.buildActivity(WebStorefrontActivity.class, shop).setup().get();
        ShopFragment page = (ShopFragment) storefront.getSupportFragmentManager().findFragmentByTag("FRAG_SHOP");
        assertNotNull("the storefront shows no store page", page);
        NookWebView web = page.getView().findViewById(R.id.webview);
        // The web view loads asynchronously, so waitFor polls until a URL is recorded. The next
        // assertion uses that URL as its message, so a wrong page shows in the failure.
        assertTrue("the store page was not loaded", cloud.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null));
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("/home/for_me"));
        assertEquals(View.VISIBLE, storefront.findViewById(R.id.bottom_bar).getVisibility());
    }

    @Test
    public void theStorePageGetsLocalImagesFromTheFilesFolderOnly() throws Exception {
        LibrarySession cloud = new LibrarySession(server);
        Activity home = cloud.signIn("reader@example.com", "ReadMore1");
        WebStorefrontActivity storefront = Robolectric.buildActivity(WebStorefrontActivity.class,
                new Intent("com.encore.intent.action.shop").setClass(home, WebStorefrontActivity.class)).setup().get();
        ShopFragment page = (ShopFragment) storefront.getSupportFragmentManager().findFragmentByTag("FRAG_SHOP");
        NookWebView web = page.getView().findViewById(R.id.webview);
        // This is the client the page set on its web view. Calling it directly tests the
        // interception without loading any page.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Both files have the same name and bytes and differ only in folder, so a null for the
        // second can come only from where it lies.
        File cover = new File(home.getFilesDir(), "cover.cache");
        File cached = new File(home.getCacheDir(), "cover.cache");
        Files.write(cover.toPath(), new byte[] {1, 2, 3});
        Files.write(cached.toPath(), new byte[] {1, 2, 3});
        assertNotNull("a cover in the files folder is served",
                client.shouldInterceptRequest(web, "nook://local_img" + cover.getPath() + "?type=image/png"));
        assertNull("a file elsewhere is not",
                client.shouldInterceptRequest(web, "nook://local_img" + cached.getPath() + "?type=image/png"));
    }
}
