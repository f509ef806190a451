/*
 * Robolectric tests that drive the app through its real screens, from the Me tab's side menu to
 * violation search, favourites, about, rating and cache clearing. Accounts, published cars and
 * favourites are first made through the server helpers (user, data, call). Then the shared App
 * driver launches the app, logs in through the guide and login pages, presses and types. Animated
 * parts such as the drawer slide, wheels and list scrolls advance through frames(), which idles
 * the main looper in 16 ms steps and draws the window. Server answers are awaited with until(),
 * which allows up to 15000 ms.
 */
package com.privimex.pbibi;

import static com.privimex.pbibi.Api.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.bumptech.glide.Glide;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.privimex.pbibi.activitys.HomeActivity;
import com.privimex.pbibi.activitys.TestActivity;
import com.privimex.pbibi.fragments.AboutUsFragment;
import com.privimex.pbibi.fragments.CarBrokenFragment;
import com.privimex.pbibi.fragments.CarDetailFragment;
import com.privimex.pbibi.fragments.MyCollectionFragment;
import com.privimex.pbibi.fragments.MyFragment;
import com.privimex.pbibi.fragments.SearchBrokenFragment;
import com.privimex.pbibi.view.PullToRefreshListView;
import com.utils.PreferencesWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Issue 13: the side menu of the Me tab and the pages it opens; TestActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SideMenuJobsTest {

    /**
     * JUnit 4 makes a new test instance for each test method, so each test gets its own driver and
     * its own launch.
     */
    private final App app = new App();

    @Test
    public void sideMenuOpensFromMeTabAndATapOnItsBackgroundClosesIt() throws Exception {
        loginToMe();
        SlidingMenu menu = menu();
        app.press(R.id.ivLeft);
        // The drawer opens over several drawn frames, so asserting right after the press would see
        // it still closed.
        frames(() -> menu.isDrawerOpen(menu.getMenu()));
        assertTrue(menu.isDrawerOpen(menu.getMenu()));
        assertTrue(app.texts().contains("Clear cache"));

        // Aims 20 px below the clear-cache row, horizontally centred, which is meant to land on
        // the menu's background rather than on a row: for a row at (0, 400) sized 300x60 the tap
        // falls at (150, 480).
        View below = app.find(R.id.rlDeleteCache);
        int[] at = new int[2];
        below.getLocationInWindow(at);
        // Both halves of the tap go to the decor view, so they pass through the window's whole
        // dispatch as a finger's touch would.
        touch(decor(), MotionEvent.ACTION_DOWN, at[0] + below.getWidth() / 2, at[1] + below.getHeight() + 20);
        touch(decor(), MotionEvent.ACTION_UP, at[0] + below.getWidth() / 2, at[1] + below.getHeight() + 20);
        frames(() -> !menu.isDrawerVisible(menu.getMenu()));
        assertFalse(menu.isDrawerVisible(menu.getMenu()));

        // Reopening by a drag shows that edge swiping still works after the close.
        swipeFromEdge();
        assertTrue(menu.isDrawerOpen(menu.getMenu()));
    }

    /** Swiping stays on for the Me tab after a visit to the home tab. */
    @Test
    public void swipeOpensTheMenuOnTheMeTabAfterAVisitToTheHomeTab() throws Exception {
        loginToMe();
        app.press(R.id.btnHomePage);
        app.press(R.id.btnMe);
        swipeFromEdge();
        assertTrue(menu().isDrawerOpen(menu().getMenu()));
    }

    @Test
    public void violationSearchListsTheRecordsOfThePlateInThePickedCity() throws Exception {
        loginToMe();
        openFromMenu(R.id.rlSearchBroke);
        assertEquals(SearchBrokenFragment.class, app.fragment().getClass());
        NumberPicker[] wheels = openCityWheels();
        // Turning the city wheel moves it from index 0 to 1; frames() waits for its scroll to
        // settle on that value before OK confirms the pick.
        tapLowerPart(wheels[1]);
        frames(() -> wheels[1].getValue() == 1);
        wheels[0].getRootView().findViewById(R.id.tvWheelOk).performClick();
        assertTrue(app.texts().contains("广东 深圳"));

        // Fills plate, frame and engine numbers and submits; the result page replaces the search
        // page once the server answers.
        search("粤B12345", "LFV2A21K", "E7781");
        until(() -> app.fragment() instanceof CarBrokenFragment);
        app.settle(100);
        // Each expected run is the consecutive texts of one record row in the joined form of
        // texts(); the whole shown text is the failure message.
        String shown = app.texts().toString();
        assertTrue(shown, shown.contains("机动车违反禁止标线指示的, 2016-03-12 08:41:00, 深南大道与彩田路交叉口, Points: , 3, Fine: , 200, Not handled"));
        assertTrue(shown, shown.contains("机动车超过规定时速未达20%的, 2016-01-05 18:20:00, 北环大道香蜜湖段, Points: , 3, Fine: , 200, Handled"));
        // Made again from its saved state (a rotation), the page still lists the records.
        app.recreate();
        app.settle(100);
        assertTrue(app.texts().toString(), app.texts().toString().contains("北环大道香蜜湖段"));
    }

    /**
     * Each empty field is named in order; a blank one passes to the server, whose reason is shown;
     * without a picked city Shenzhen is searched; another province's city finds no record.
     */
    @Test
    public void violationSearchChecksTheFieldsAndShowsTheServersAnswer() throws Exception {
        loginToMe();
        openFromMenu(R.id.rlSearchBroke);
        // Fields are checked in the order plate, frame, engine, and only the first empty one is
        // named.
        search("", "", "");
        assertEquals("请输入车牌号！", App.toast());
        search("粤B12345", "", "");
        assertEquals("请输入车架号！", App.toast());
        search("粤B12345", "LFV2A21K", "");
        assertEquals("请输入发动机号！", App.toast());
        // A single space is not empty, so it passes the page's own check and reaches the server,
        // whose reason arrives later as a toast.
        search("粤B12345", " ", "E7781");
        until(() -> "车牌号、车架号和发动机号不能为空".equals(App.toast()));

        // A successful search and a step back return to the search page, so the next pick starts
        // from there.
        search("粤B12345", "LFV2A21K", "E7781");
        until(() -> app.fragment() instanceof CarBrokenFragment);
        app.pressBack();
        until(() -> app.fragment() instanceof SearchBrokenFragment);

        NumberPicker[] wheels = openCityWheels();
        // Turning the province wheel reloads the city wheel; waiting for its first entry to change
        // ensures OK confirms the new city list.
        tapLowerPart(wheels[0]);
        frames(() -> wheels[0].getValue() == 1);
        until(() -> "北京".equals(wheels[1].getDisplayedValues()[0]));
        wheels[0].getRootView().findViewById(R.id.tvWheelOk).performClick();
        assertTrue(app.texts().contains("北京 北京"));
        search("粤B12345", "LFV2A21K", "E7781");
        // A plate from another province searched in this city finds nothing, and the page stays
        // put.
        until(() -> App.str(R.string.no_broken_record).equals(App.toast()));
        assertEquals(SearchBrokenFragment.class, app.fragment().getClass());
    }

    @Test
    public void myCollectionPagesTheFavouritesAndOpensARowsCar() throws Exception {
        User owner = user("n");
        String[] cars = new String[11];
        for (int i = 0; i < cars.length; i++) {
            // Prices run 20 to 30 (×10k); only the first ten, priced 20 to 29, are favourited
            // here, leaving the newest car, priced 30, for the UI.
            cars[i] = data("v3/publishcar/create", "session_id", owner.session, "model_id", "111", "board_time", "2015-01", "price", "" + (20 + i))
                    .getAsJsonObject("car_info").get("car_id").getAsString();
        }
        User me = user("n");
        for (int i = 0; i < 10; i++) {
            call("v3/favoritecar/create", "session_id", me.session, "car_id", cars[i]);
        }
        login(me);
        // The newest car tops the home list: the user favourites it on its page.
        ListView home = (ListView) app.find(R.id.listView);
        until(() -> home.getAdapter().getCount() > 2);
        // Child and position 1 skip the list's header at 0.
        home.performItemClick(home.getChildAt(1), 1, 0);
        until(() -> app.fragment() instanceof CarDetailFragment && app.texts().contains("¥ 30.0 ×10k"));
        app.press(R.id.rlCollect);
        until(() -> App.str(R.string.collect_succcessful).equals(App.toast()));
        app.pressBack();
        until(() -> app.top() instanceof HomeActivity);

        app.press(R.id.btnMe);
        openFromMenu(R.id.rlMyCollect);
        assertEquals(MyCollectionFragment.class, app.fragment().getClass());
        ListView list = (ListView) app.find(R.id.listView);
        // Favourites list newest first, ten per page: 30 (just added), 29, 28 and so on down to
        // 21, then 20 on the next page at row 10.
        until(() -> rows(list) == 10);
        assertEquals("30.0 ×10k", price(list, 0));
        assertEquals("28.0 ×10k", price(list, 2));
        scrollToEnd(list);
        until(() -> rows(list) == 11);
        assertEquals("20.0 ×10k", price(list, 10));

        list.setSelection(0);
        frames(() -> list.getFirstVisiblePosition() == 0);
        // Position 3 is row 2 after the header, the car priced 28, as its detail page confirms.
        list.performItemClick(list.getChildAt(3), 3, 0);
        until(() -> app.fragment() instanceof CarDetailFragment && app.texts().contains("¥ 28.0 ×10k"));
    }

    /** A page that fails to load is asked for again by the next scroll, not skipped. */
    @Test
    public void myCollectionLoadsAFailedPageAgain() throws Exception {
        User owner = user("n");
        User me = user("n");
        for (int i = 0; i < 12; i++) {
            // Twelve favourites priced 40 to 51 give a full first page of ten (51 down to 42) and
            // a second page of two, ending with 40 at row 11.
            String car = data("v3/publishcar/create", "session_id", owner.session, "model_id", "211", "price", "" + (40 + i))
                    .getAsJsonObject("car_info").get("car_id").getAsString();
            call("v3/favoritecar/create", "session_id", me.session, "car_id", car);
        }
        loginToMe(me);
        openFromMenu(R.id.rlMyCollect);
        ListView list = (ListView) app.find(R.id.listView);
        until(() -> rows(list) == 10);
        // Counts the list's calls for the next page, handing each on to the page.
        PullToRefreshListView.PullToRefreshListener page = (PullToRefreshListView.PullToRefreshListener) app.fragment();
        AtomicInteger asked = new AtomicInteger();
        ((PullToRefreshListView) list).setPullToRefreshListViewListener(new PullToRefreshListView.PullToRefreshListener() {
            public void onRefresh() {
                page.onRefresh();
            }

            public void onLoadMore() {
                asked.incrementAndGet();
                page.onLoadMore();
            }
        });
        PreferencesWrapper prefs = PreferencesWrapper.getInstanse(RuntimeEnvironment.getApplication());
        String own = prefs.getPreferenceStringValue("session_id");
        // A stale session makes the next page request fail; the real one is restored before the
        // retry.
        prefs.setPreferenceStringValue("session_id", "expired");
        scrollToEnd(list);
        // One request, then the footer hides and the row count stays at ten, showing the failure
        // added nothing.
        until(() -> asked.get() == 1 && app.find(R.id.llPtrFooter).getVisibility() == View.GONE);
        assertEquals(10, rows(list));
        prefs.setPreferenceStringValue("session_id", own);
        // The retry must ask for the same page again; reaching twelve rows proves the failed page
        // was not skipped.
        scrollToEnd(list);
        until(() -> rows(list) == 12);
        assertEquals("40.0 ×10k", price(list, 11));
    }

    @Test
    public void aboutUsOpensFromTheMenuAndGoesBack() throws Exception {
        loginToMe();
        openFromMenu(R.id.rlAboutBibiCar);
        assertEquals(AboutUsFragment.class, app.fragment().getClass());
        assertTrue(app.texts().contains("About us"));
        assertTrue(app.texts().contains(App.str(R.string.app_name)));
        // The back arrow finishes the page and returns to home with the Me fragment still shown.
        app.press(R.id.ivBack);
        until(() -> app.top() instanceof HomeActivity);
        assertEquals(MyFragment.class, app.fragment().getClass());
    }

    @Test
    public void rateUsWithoutAStoreSaysSoAndWithOneOpensTheAppsPage() throws Exception {
        loginToMe();
        // With activity checking on, starting an intent that no activity resolves throws, which
        // drives the app into its no-store toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        openFromMenu(R.id.rlRateUs);
        assertEquals(App.str(R.string.load_store_failed), App.toast());

        Uri page = Uri.parse("market://details?id=com.privimex.pbibi");
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "some.store";
        store.activityInfo.name = "some.store.Details";
        // Registering an activity for ACTION_VIEW on the market link lets the next press start it,
        // and the driver records that intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), store);
        app.press(R.id.rlRateUs);
        assertEquals(page, app.external.get(app.external.size() - 1).getData());
    }

    @Test
    public void clearCacheAsksThenClearsGlidesCachesBehindTheLoadingDialog() throws Exception {
        // Glide keeps one instance per process, made with an earlier test's cache folder.
        ReflectionHelpers.setStaticField(Glide.class, "glide", null);
        loginToMe();
        // The folder is Glide's default disk cache under the cache directory; a file there shows
        // whether the disk cache is cleared.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "image_manager_disk_cache/cached.0");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        // A pooled 8x8 bitmap shows whether the memory side is cleared as well.
        Glide.get(app.top()).getBitmapPool().put(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

        openFromMenu(R.id.rlDeleteCache);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(App.str(R.string.are_you_sure_clear_cache), shadowOf(ask).getMessage().toString());
        // Cancelling must leave everything; the pause gives any wrongly started clearing time to
        // run.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.settle(300);
        assertTrue(cached.exists());

        openFromMenu(R.id.rlDeleteCache);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> !cached.exists());
        app.settle(100);
        // The loading dialog is the last one shown; clearing must end with it dismissed and the
        // pooled bitmap gone.
        Dialog loading = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1);
        assertTrue(loading instanceof ProgressDialog);
        until(() -> !loading.isShowing());
        assertEquals(null, Glide.get(app.top()).getBitmapPool().get(8, 8, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void testActivityOpensWithItsLayout() {
        // setup() runs the activity through create, start and resume, so its layout is inflated.
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.container));
    }

    // ---- helpers

    /** From a new install: the guide's last page, the login page, then home. */
    void login(User u) {
        app.launch();
        ViewPager pager = (ViewPager) app.find(R.id.viewPager);
        // Jumps to the guide's third page and clicks every pager child that has a click listener,
        // which leaves the guide.
        pager.setCurrentItem(2);
        app.step();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).hasOnClickListeners()) pager.getChildAt(i).performClick();
        }
        // The login page comes up as another activity, so its button is polled for rather than
        // found at once.
        until(() -> app.top().findViewById(R.id.btnLogin) != null);
        app.type(R.id.etUser, u.phone);
        app.type(R.id.etPassword, u.password);
        app.press(R.id.btnLogin);
        until(() -> app.top() instanceof HomeActivity);
    }

    void loginToMe(User u) {
        login(u);
        app.press(R.id.btnMe);
        assertEquals(MyFragment.class, app.fragment().getClass());
    }

    void loginToMe() throws Exception {
        loginToMe(user("n"));
    }

    SlidingMenu menu() {
        // The menu is the grandparent of one of its rows, so this depends on the menu layout's
        // nesting depth.
        return (SlidingMenu) app.find(R.id.rlSearchBroke).getParent().getParent();
    }

    void openFromMenu(int item) {
        SlidingMenu menu = menu();
        app.press(R.id.ivLeft);
        frames(() -> menu.isDrawerOpen(menu.getMenu()));
        app.press(item);
    }

    void search(String plate, String frame, String engine) {
        app.type(R.id.etCarBrandNumber, plate);
        app.type(R.id.etCarFrameNumber, frame);
        app.type(R.id.etEngineNumber, engine);
        app.press(R.id.tvFinish);
    }

    /** Taps the city row; returns the picker's province and city wheels once the provinces show. */
    NumberPicker[] openCityWheels() {
        app.press(R.id.rlSearchCity);
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        NumberPicker[] wheels = {picker.getContentView().findViewById(R.id.npWheelFirst),
                picker.getContentView().findViewById(R.id.npWheelSecond)};
        // The province and city lists load later; the wheels are returned only when 广东 heads the
        // provinces and more than one city shows.
        until(() -> "广东".equals(wheels[0].getDisplayedValues()[0]) && wheels[1].getDisplayedValues().length > 1);
        return wheels;
    }

    /** A tap below a wheel's middle turns it on by one. */
    void tapLowerPart(NumberPicker wheel) {
        long t = SystemClock.uptimeMillis();
        int x = wheel.getWidth() / 2;
        // Five sixths of the height is below the middle: on a 600 px wheel the tap falls at 500
        // against a middle of 300.
        int y = wheel.getHeight() * 5 / 6;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point 10 ms apart make a tap, not a drag.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    static int rows(ListView list) {
        // Leaves only data rows: a count of 12 with one header and one footer is 10 rows.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    static String price(ListView list, int row) {
        // Adding one skips a single header row; the price is formatted through the _wan string, so
        // 30.0 shows as "30.0 ×10k".
        return App.str(R.string._wan, String.valueOf(((com.beans.ResponCarListBean) list.getItemAtPosition(row + 1)).getCar_info().getPrice()));
    }

    /** A fling to the list's end, which asks for the next page. */
    void scrollToEnd(ListView list) {
        // Starting from the top gives the scroll its full distance to the end.
        list.setSelection(0);
        frames(() -> list.getFirstVisiblePosition() == 0);
        list.smoothScrollToPosition(list.getCount() - 1);
        // The last position is the footer, so reaching the one before it counts as the end.
        frames(() -> list.getLastVisiblePosition() >= list.getCount() - 2);
    }

    View decor() {
        return app.top().getWindow().getDecorView();
    }

    static void touch(View v, int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** A finger drags from the screen's left edge to its middle. */
    void swipeFromEdge() {
        View root = decor();
        // The finger lands at x 2, then moves in 20 px steps from x 10 with 16 ms of looper time
        // each: on a 480 px screen it moves to 10, 30 … 230 and lifts at 240.
        int y = root.getHeight() / 2;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 2, y, 0));
        for (int x = 10; x <= root.getWidth() / 2; x += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, root.getWidth() / 2, y, 0));
        SlidingMenu menu = menu();
        frames(() -> menu.isDrawerOpen(menu.getMenu()));
    }

    /**
     * Runs frames of 16 ms, drawing the screen and a shown popup (the slide and the wheels move only
     * as they are drawn), until the condition holds or 300 frames passed.
     */
    void frames(BooleanSupplier until) {
        // One canvas the size of the window is reused for every frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor().getWidth(), decor().getHeight(), Bitmap.Config.ARGB_8888));
        // The condition is checked before each frame; after 300 frames (4.8 s of looper time) it
        // returns quietly, so callers assert the condition themselves.
        for (int i = 0; i < 300 && !until.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            decor().draw(canvas);
            if (popup != null && popup.isShowing()) popup.getContentView().getRootView().draw(canvas);
        }
    }

    void until(BooleanSupplier condition) {
        // Real waiting for server answers is left to the driver, with a limit of 15000 ms.
        app.waitUntil(condition, 15000);
    }
}
