/*
 * Tests how the book read last reaches the home widgets and the drawer's Currently reading entry.
 * Each test signs in through a LibrarySession over the rule's cloud and waits for the library's
 * two titles. readNotesOnRivers then marks one of them as opened, with its last-accessed date and
 * reading point. ShadowAppWidgetManager creates or binds widgets, and the test reads their views
 * or asks their RemoteViewsService for the item factory a host would use. placeActiveShelfWidget
 * and fits size widgets before inspecting them. findText walks a view tree to find the drawer row
 * to click.
 */
package com.lorvoro.lib.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.profile.Entitlements;
import com.bn.nook.util.LRPUtils;
import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.lib.R;
import com.bn.nook.model.product.ParcelableProduct;
import com.lorvoro.home.widget.ActiveShelfWidgetProvider;
import com.lorvoro.home.widget.LaunchProductWrapperActivity;
import com.lorvoro.home.widget.NookHomeWidgetService;
import com.lorvoro.home.widget.SearchWidgetProvider;
import com.lorvoro.home.widget.ShopWidgetProvider;
import com.lorvoro.home.widget.WidgetLaunchWrapperActivity;
import com.lorvoro.home.widget.activeshelf.ActiveShelfWidgetService;
import com.lorvoro.home.widget.currently.CurrentlyReadingWidgetProvider;
import com.lorvoro.home.widget.currently.CurrentlyReadingWidgetService;
import com.lorvoro.home.widget.shortcut.CurrentReadWidgetProvider;
import com.lorvoro.home.widget.shortcut.OpenRecentBookActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The book read last: the current read widget shows it and the drawer's Currently reading opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudTestBase.ShadowSleepingSystemClock.class)
public class CurrentReadTest {
    /**
     * Provides the cloud server that every test's LibrarySession signs in against.
     */
    @Rule
    public final LibrarySession.Cloud cloud = new LibrarySession.Cloud();

    /** Signs in and reads Notes on Rivers: the reader's launch notes the opening and keeps the reading point. */
    private LibraryV2Activity readNotesOnRivers(LibrarySession session) throws Exception {
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        // Both books of the account must be in the library before the reading point is written,
        // since it refers to one of them by EAN.
        assertTrue(session.waitFor(() -> LibraryScreensTest.titles(home).size() == 2));
        // These two calls mark the book as accessed now and write its reading point if it has
        // none. Later screens and widgets take the book read last from this data.
        Entitlements.updateLastAccessedDate(home.getContentResolver(), Entitlements.IdType.EAN, "9780000000028");
        LRPUtils.writeLRPIfNotExist(home, "9780000000028", false);
        return home;
    }

    @Test
    public void widgetShowsAndDrawerOpensTheBookReadLast() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        LibraryV2Activity home = readNotesOnRivers(session);

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(home));
        // createWidget runs the provider's update and keeps the resulting view. The title is
        // polled because the update may fill it in asynchronously.
        int widgetId = widgets.createWidget(CurrentReadWidgetProvider.class, R.layout.appwidget_current_read_book);
        assertTrue(session.waitFor(() -> {
            TextView title = widgets.getViewFor(widgetId).findViewById(R.id.title);
            // contentEquals compares against any CharSequence, so styled text still matches its
            // plain string.
            return title != null && "Notes on Rivers".contentEquals(title.getText());
        }));

        // the book is not downloaded here, so its details open, from which it downloads
        Intent opened = openCurrentlyReading(session, home);
        assertEquals("com.lorvoro.lib.shop.action.show.details", opened.getAction());
        assertEquals("9780000000028", opened.getStringExtra("product_details_ean"));
    }

    /** The drawer's Currently reading opens the screen that opens the book read last; returns what that one opens. */
    private static Intent openCurrentlyReading(LibrarySession session, LibraryV2Activity home) throws Exception {
        LibrarySession.shownTexts(home);
        String row = home.getString(R.string.nook_globalnav_title_item_reader_currentlyreading);
        // The row is found by its exact label text. The click then goes to the label's parent, the
        // row view.
        TextView label = findText(home.getWindow().getDecorView(), row);
        assertNotNull(row, label);
        ((View) label.getParent()).performClick();
        // The drawer row must open OpenRecentBookActivity. What that activity then starts is the
        // result.
        Activity opener = session.next(home);
        assertEquals(OpenRecentBookActivity.class, opener.getClass());
        Intent[] opened = new Intent[1];
        // A one-element array lets the lambda store the started intent while the wait polls.
        assertTrue(session.waitFor(() -> (opened[0] = shadowOf(opener).getNextStartedActivity()) != null));
        return opened[0];
    }

    @Test
    public void drawerOpensTheDownloadedBookReadLastInTheReader() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        // The data directory reports 100000 blocks total, free and available, so the download is
        // not turned away for lack of space.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        LibraryV2Activity home = readNotesOnRivers(session);
        CloudUtils.sendDownloadIntent(home, "9780000000028", 1);
        String[] path = new String[1];
        // Polls until the locker product has a file path, that is, until the download has
        // finished.
        assertTrue(session.waitFor(() -> (path[0] = Products.newParcelableLockerProduct(home, "9780000000028").getFilePath()) != null));
        // With the book on the device, the opener's intent points at the downloaded file itself
        // and not at the details screen.
        assertEquals(path[0], openCurrentlyReading(session, home).getData().getPath());
    }

    @Test
    public void activeShelfWidgetShowsTheRecentTitles() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        assertTrue(session.waitFor(() -> LibraryScreensTest.titles(home).size() == 2));

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(home));
        int widgetId = widgets.createWidget(ActiveShelfWidgetProvider.class, R.layout.activeshelf_layout);
        // the widget's grid takes its items from the widget's service, as the host asks for them
        Intent adapter = new Intent(home, ActiveShelfWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsService.RemoteViewsFactory items = Robolectric.setupService(ActiveShelfWidgetService.class).onGetViewFactory(adapter);
        // onCreate prepares the factory. Each item's RemoteViews is then applied against the
        // activity to get a real view to inspect.
        items.onCreate();
        List<String> covers = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            View item = items.getViewAt(i).apply(home, null);
            covers.add(String.valueOf(item.findViewById(R.id.active_shelf_item_cover).getContentDescription()));
        }
        assertEquals(Arrays.asList("The Quiet Harbour", "Notes on Rivers"), covers);
    }

    @Test
    public void activeShelfWidgetAtAHomeScreenWidthShowsTheCoversAndOpensTheLibrary() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        assertTrue(session.waitFor(() -> LibraryScreensTest.titles(home).size() == 2));

        // the home screen places it 300 dp wide: two 120 dp covers a row
        View widget = placeActiveShelfWidget(home, 300);
        GridView grid = widget.findViewById(R.id.grid);
        assertNotNull("the widget shows no grid of covers", grid);
        assertEquals(2, grid.getNumColumns());
        assertEquals(Arrays.asList("The Quiet Harbour", "Notes on Rivers"), covers(grid));

        // The library icon starts the widget launch wrapper. The test builds that wrapper from the
        // captured intent and checks it goes on to open the library.
        widget.findViewById(R.id.library_icon).performClick();
        Intent[] opened = new Intent[1];
        assertTrue(session.waitFor(() -> (opened[0] = shadowOf(home.getApplication()).getNextStartedActivity()) != null));
        assertEquals(WidgetLaunchWrapperActivity.class.getName(), opened[0].getComponent().getClassName());
        WidgetLaunchWrapperActivity wrapper = Robolectric.buildActivity(WidgetLaunchWrapperActivity.class, opened[0]).setup().get();
        assertEquals(LibraryV2Activity.class, session.next(wrapper).getClass());
    }

    @Test
    public void activeShelfWidgetAtItsWidestRowShowsTheCovers() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        assertTrue(session.waitFor(() -> LibraryScreensTest.titles(home).size() == 2));

        // 720 dp wide: more covers a row than the widget's widest row holds
        GridView grid = placeActiveShelfWidget(home, 720).findViewById(R.id.grid);
        assertNotNull("the widget shows no grid of covers", grid);
        assertEquals(Arrays.asList("The Quiet Harbour", "Notes on Rivers"), covers(grid));
    }

    /** Places the active shelf widget on the home screen this many dp wide; gives its view, laid out. */
    private static View placeActiveShelfWidget(LibraryV2Activity home, int width) {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(home));
        // as a host's view does, each update applies in an AppWidgetHostView, which the grid's adapter needs
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        int widgetId = widgets.createWidget(ActiveShelfWidgetProvider.class, R.layout.activeshelf_layout);
        Bundle options = new Bundle();
        // Only the maximum width option is set. Idling the main looper lets the options change
        // reach the provider and its update apply before the view is read.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width);
        AppWidgetManager.getInstance(home).updateAppWidgetOptions(widgetId, options);
        shadowOf(Looper.getMainLooper()).idle();
        View widget = widgets.getViewFor(widgetId);
        // The exact width is what the grid's column count is worked out from. The height of 600 is
        // only room to measure in.
        widget.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        return widget;
    }

    /**
     * Each item is built fresh with no view to reuse. String.valueOf turns a missing description
     * into "null", so the assertion shows it instead of failing on a null.
     */
    private static List<String> covers(GridView grid) {
        List<String> covers = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            covers.add(String.valueOf(grid.getAdapter().getView(i, null, grid).findViewById(R.id.active_shelf_item_cover).getContentDescription()));
        }
        return covers;
    }

    @Test
    public void currentlyReadingWidgetFlipsThroughTheTitlesReadLast() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        LibraryV2Activity home = readNotesOnRivers(session);

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(home));
        // a widget the launcher binds; the widgets' service, which the app binds, refreshes it
        int widgetId = 7;
        widgets.bindAppWidgetId(widgetId, new ComponentName(home, CurrentlyReadingWidgetProvider.class));
        Robolectric.buildService(NookHomeWidgetService.class).create().get().onBind(new Intent(home, NookHomeWidgetService.class));
        // with a book read, the widget shows its flipper, whose items come from the widget's service
        assertTrue(session.waitFor(() -> widgets.getViewFor(widgetId) != null && widgets.getViewFor(widgetId).findViewById(R.id.flipper) != null));
        Intent adapter = new Intent(home, CurrentlyReadingWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsService.RemoteViewsFactory items = Robolectric.setupService(CurrentlyReadingWidgetService.class).onGetViewFactory(adapter);
        items.onCreate();
        // onDataSetChanged loads the titles. Only Notes on Rivers has been read, so the factory
        // gives one page.
        items.onDataSetChanged();
        assertEquals(1, items.getCount());
        View page = items.getViewAt(0).apply(home, null);
        assertEquals("Notes on Rivers", ((TextView) page.findViewById(R.id.title0)).getText().toString());

        // a tapped cover opens its title
        new CurrentlyReadingWidgetProvider().onReceive(home, new Intent(home, CurrentlyReadingWidgetProvider.class)
                .setAction("com.lorvoro.home.widget.activeshelf.CLICK_BOOK").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .putExtra("com.lorvoro.home.widget.activeshelf.ean", "9780000000028").putExtra("extra_widget_type", "type_currently_reading"));
        // The start is read from the application because onReceive was given the activity only as
        // a context.
        Intent opened = shadowOf(home.getApplication()).getNextStartedActivity();
        assertEquals(LaunchProductWrapperActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("9780000000028", ((ParcelableProduct) opened.getParcelableExtra("widget.product")).getEan());
    }

    @Test
    public void twoCurrentlyReadingWidgetsEachStepTheirOwnFlipper() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        LibraryV2Activity home = readNotesOnRivers(session);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(home));
        widgets.bindAppWidgetId(7, new ComponentName(home, CurrentlyReadingWidgetProvider.class));
        // Two ids bound to the same provider. Each one's next button must broadcast its own id and
        // not the other's.
        widgets.bindAppWidgetId(8, new ComponentName(home, CurrentlyReadingWidgetProvider.class));
        Robolectric.buildService(NookHomeWidgetService.class).create().get().onBind(new Intent(home, NookHomeWidgetService.class));
        for (int widgetId : new int[] {7, 8}) {
            assertTrue(session.waitFor(() -> widgets.getViewFor(widgetId) != null && widgets.getViewFor(widgetId).findViewById(R.id.next) != null));
            // Broadcasts are cleared before each click, so the first entry afterwards is that
            // click's broadcast.
            shadowOf(home.getApplication()).clearBroadcastIntents();
            widgets.getViewFor(widgetId).findViewById(R.id.next).performClick();
            assertEquals(widgetId, shadowOf(home.getApplication()).getBroadcastIntents().get(0).getIntExtra("appWidgetId", -1));
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void shopWidgetShowsTheCataloguePromotionsAndWithTheSearchWidgetFitsItsSmallestSize() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        // the widgets' service, which the app binds, asks the cloud for the shop widget's promotions
        int bound = shadowOf(home.getApplication()).getBoundServiceConnections().size();
        Robolectric.buildService(NookHomeWidgetService.class).create().get().onBind(new Intent(home, NookHomeWidgetService.class));
        assertTrue(session.waitFor(() -> shadowOf(home.getApplication()).getBoundServiceConnections().size() > bound));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(home));
        int widgetId = widgets.createWidget(ShopWidgetProvider.class, R.layout.shop_widget);
        // the widget moves on from the first promotion as it shows them: the second title's
        assertTrue(session.waitFor(() -> {
            TextView title = widgets.getViewFor(widgetId).findViewById(R.id.content_widget_description);
            return title != null && "Notes on Rivers".contentEquals(title.getText());
        }));
        assertEquals("Nature", ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.content_widget_title)).getText().toString());

        // at the smallest sizes that their provider infos allow: the promotion's price and the search field
        View price = widgets.getViewFor(widgetId).findViewById(R.id.content_widget_button);
        // The price button must be visible and fit in 250 by 110. The search widget's field must
        // fit in 250 by 40.
        assertTrue(price.getVisibility() == View.VISIBLE && fits(widgets.getViewFor(widgetId), price, 250, 110));
        View search = widgets.getViewFor(widgets.createWidget(SearchWidgetProvider.class, R.layout.appwidget_search));
        assertTrue(fits(search, search.findViewById(R.id.appwidget_search), 250, 40));
    }

    /** Lays the widget out at the size (px, here dp) and tells whether the view has height and lies inside it. */
    private static boolean fits(View widget, View view, int width, int height) {
        // The widget is measured and laid out at exactly the given size. The view's own bounds are
        // then mapped into the widget's coordinates. For example, a view 20 high placed 80 down
        // maps to rows 80 to 100, which fits a height of 110. Only height and the vertical range
        // are checked, not width.
        widget.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, width, height);
        Rect place = new Rect(0, 0, view.getWidth(), view.getHeight());
        ((ViewGroup) widget).offsetDescendantRectToMyCoords(view, place);
        return place.height() > 0 && place.top >= 0 && place.bottom <= height;
    }

    /**
     * Searches the tree depth first, checking each view before its children, and returns the first
     * TextView whose text equals the given text exactly, or null if none does. The loop condition
     * tests for a ViewGroup on each pass, so plain views end the search at once.
     */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
