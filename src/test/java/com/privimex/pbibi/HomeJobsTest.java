/*
 * Robolectric tests that drive the app's Home tab and the screens it leads to through the App
 * harness, after first setting up users, cars, favourites and visits on the server through the Api
 * calls. Each test builds its server data, then starts a fresh App, goes through the guide to the
 * login screen with visitHome or loginHome, and taps, types and drags on real views. Rows are read
 * back as the texts of freshly built row views, and cars are told apart by a price drawn from a
 * shared counter. Anything asynchronous is awaited with waitFor, which keeps settling the app
 * until its condition holds or fifteen seconds pass.
 */
package com.privimex.pbibi;

import static com.privimex.pbibi.Api.*;
import static com.privimex.pbibi.App.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.privimex.pbibi.fragments.CarDetailFragment;
import com.privimex.pbibi.fragments.CarVRFragment;
import com.privimex.pbibi.fragments.HistoryFragment;
import com.privimex.pbibi.fragments.LoanFragment;
import com.privimex.pbibi.fragments.LoginFragment;
import com.privimex.pbibi.fragments.MyFragment;
import com.privimex.pbibi.fragments.OtherUserFragment;
import com.privimex.pbibi.fragments.PostSaleCarFragment;
import com.privimex.pbibi.fragments.SameCarInfoFragment;
import com.privimex.pbibi.fragments.SearchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import io.rong.imkit.RongIM;

/**
 * Issue 8, the Home tab: car list, sort, filter, brands, favourites, car detail, same-car lists,
 * search, visit history, posting from the more menu and the loan calculator. Cars and users are
 * made through the server replacement's own API; everything else goes through the app's screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeJobsTest {

    // ---- jobs

    /** Job 1: the list loads on open, pull down refreshes, pull up loads the next page, ivShowType switches the row layout. */
    @Test
    public void carListLoadsRefreshesLoadsMoreAndSwitchesLayout() throws Exception {
        // Eleven cars are published one after another, so the app should rank prices[10] as the
        // latest and prices[0] as the oldest.
        User seller = register("j8list");
        float[] prices = new float[11];
        for (int i = 0; i < prices.length; i++) {
            prices[i] = nextPrice();
            publish(seller, false, 411, prices[i], 2, "2015-03");
        }
        App app = new App();
        visitHome(app);
        ListView lv = homeList(app);
        // Eleven cars exist but the first page holds only ten, so this count also checks the page
        // size.
        waitFor(app, () -> rows(lv).size() == 10, "first page");
        List<String> rows = rows(lv);
        // Default order: latest first, ten to a page.
        for (int i = 0; i < 10; i++) {
            // Row i should show price 10 - i: row 0 shows prices[10] and row 9 shows prices[1],
            // which leaves prices[0] for the second page.
            assertTrue(rows.toString(), rows.get(i).contains(shown(prices[10 - i])));
        }

        app.click(R.id.ivShowType);
        // Position 1 of the list's adapter is built fresh with no convert view, so its root id
        // shows which row layout the toggle has chosen; a second tap switches back to the first
        // layout.
        assertEquals(R.id.list_car_item_2, lv.getAdapter().getView(1, null, lv).getId());
        app.click(R.id.ivShowType);
        assertEquals(R.id.list_car_item_1, lv.getAdapter().getView(1, null, lv).getId());

        float newest = nextPrice();
        publish(seller, false, 411, newest, 2, "2015-03");
        // A downward drag from y 20 to 400 while the list is at its top is the pull-to-refresh
        // gesture.
        drag(lv, 20, 400);
        waitFor(app, () -> rows(lv).get(0).contains(shown(newest)), "refreshed list");
        // There are now twelve cars, and a refresh still loads only the first page.
        assertEquals(10, rows(lv).size());

        // The pull-up only loads more when the list is scrolled to its end, so the last row is
        // selected and laid out before the drag.
        lv.setSelection(lv.getCount() - 1);
        app.step();
        drag(lv, 300, 50);
        waitFor(app, () -> rows(lv).size() > 10, "second page");
        // With twelve cars the new one pushed prices[1] off the first page, so the second page
        // holds prices[1] and then prices[0].
        assertTrue(rows(lv).get(10).contains(shown(prices[1])));
        assertTrue(rows(lv).get(11).contains(shown(prices[0])));

        // A car another page hands back (as the post form does) reloads the list from its first page.
        com.privimex.pbibi.manager.DataManger.getInstance().setData(new com.beans.CarInfoBean());
        // Opening a detail and coming back is the route on which the list looks for the car handed
        // over through DataManger.
        clickRow(app, lv, 0);
        back(app);
        // Twelve rows had been loaded, so getting back to exactly ten rows with the newest car on
        // top proves the list reloaded from page one rather than keeping its pages.
        waitFor(app, () -> rows(lv).size() == 10 && rows(lv).get(0).contains(shown(newest)), "first page again");
    }

    /** Job 2: each sort reloads the list in its order and names itself on the Sort button. */
    @Test
    public void sortOrders() throws Exception {
        // The three prices are far apart so each sort puts them in a clear order, and they are
        // published cheapest first so that newest-first gives the reverse.
        User seller = register("j8sort");
        String cheapest = shown(0.0125f);
        String cheap = shown(0.0175f);
        String dearest = shown(99999.5f);
        publish(seller, false, 411, 0.0125f, 1, "2016-01");
        publish(seller, false, 411, 0.0175f, 1, "2016-01");
        publish(seller, false, 411, 99999.5f, 1, "2016-01");
        App app = new App();
        visitHome(app);
        ListView lv = homeList(app);
        // The default order is latest first: the dearest car was published last.
        waitFor(app, () -> order(rows(lv), dearest, cheap, cheapest), "default order");

        sort(app, R.id.tvMinPrice);
        // Only cheapest before cheap is checked, because other tests' cars may sit between them in
        // a sort by price.
        waitFor(app, () -> order(rows(lv), cheapest, cheap), "lowest price first");
        assertEquals(App.str(R.string.least_price), text(app, R.id.tvSort));

        sort(app, R.id.tvMaxPrice);
        // Only the top row is checked, since no other test publishes a car dearer than 99999.5.
        waitFor(app, () -> rows(lv).get(0).contains(dearest), "highest price first");
        assertEquals(App.str(R.string.most_price), text(app, R.id.tvSort));

        sort(app, R.id.tvMinDis);
        waitFor(app, () -> order(rows(lv), dearest, cheap, cheapest), "nearest (none has a place: newest)");
        assertEquals(App.str(R.string.distance_shortest), text(app, R.id.tvSort));

        // Each of the later sorts is tried after a price sort, so that a reload into newest-first
        // order is visible and not left over from the previous sort.
        sort(app, R.id.tvMinPrice);
        waitFor(app, () -> order(rows(lv), cheapest, cheap), "lowest price again");
        sort(app, R.id.tvNewestPost);
        waitFor(app, () -> order(rows(lv), dearest, cheap, cheapest), "newest first");
        assertEquals(App.str(R.string.newest_post), text(app, R.id.tvSort));

        sort(app, R.id.tvMinPrice);
        waitFor(app, () -> order(rows(lv), cheapest, cheap), "lowest price once more");
        sort(app, R.id.tvDefaultSort);
        waitFor(app, () -> order(rows(lv), dearest, cheap, cheapest), "default again");
        assertEquals(App.str(R.string.default_sort), text(app, R.id.tvSort));
    }

    /** Job 3: the filter panel's choices and ranges apply on OK; "only new" hides what doesn't apply to new cars. */
    @Test
    public void filterPanel() throws Exception {
        User seller = register("j8filter");
        // Every small price comes from one shared counter, so the five cars differ; pDear adds 150
        // so that it sits above the price range's upper end once the slider is moved.
        float pNew = nextSmallPrice(), pUsed = nextSmallPrice(), pFar = nextSmallPrice(), pOld = nextSmallPrice();
        float pDear = 150f + nextSmallPrice();
        // The only new car, with no mileage and no board time; the four used cars differ only in
        // mileage, board time or price.
        publish(seller, true, 111, pNew, 0, "");
        publish(seller, false, 411, pUsed, 3, "2016-01");
        publish(seller, false, 411, pFar, 20, "2016-01");
        publish(seller, false, 411, pOld, 3, "2004-01");
        publish(seller, false, 411, pDear, 3, "2016-01");
        App app = new App();
        visitHome(app);
        ListView lv = homeList(app);
        // Waiting for pDear means the unfiltered list has loaded, since it is excluded by every
        // filter below.
        waitFor(app, () -> contains(rows(lv), pDear), "all cars");

        // Price 0-200, mileage 0-15 and age 0-10 apply as the panel opens them.
        app.click(R.id.tvSelect);
        assertEquals(View.VISIBLE, app.find(R.id.selectDisView).getVisibility());
        // Moving the price range's upper thumb from the track's end to 70% of it brings the top of
        // the range down, and the next wait expects this to drop pDear.
        dragSlider(app, R.id.selectPriceView, 1f, 0.7f);
        app.click(R.id.btnOk);
        waitFor(app, () -> !contains(rows(lv), pDear), "filtered");
        List<String> rows = rows(lv);
        assertTrue(rows.toString(), contains(rows, pNew) && contains(rows, pUsed));
        // pFar's mileage of 20 and pOld's 2004 board time are set up to fall outside the mileage
        // and age ranges, while pNew and pUsed stay inside all three.
        assertFalse(rows.toString(), contains(rows, pFar) || contains(rows, pOld));
        // After OK the panel's clickView is hidden again.
        assertEquals(View.GONE, app.find(R.id.clickView).getVisibility());

        app.click(R.id.tvSelect);
        app.click(R.id.tvOnlyNew);
        // Choosing only new cars hides the source choice and the mileage and year sliders, and
        // shows fillView in their place.
        for (int id : new int[]{R.id.tvSource, R.id.llSource, R.id.selectDisView, R.id.selectYearView}) {
            assertEquals(View.GONE, app.find(id).getVisibility());
        }
        assertEquals(View.VISIBLE, app.find(R.id.fillView).getVisibility());
        app.click(R.id.btnOk);
        waitFor(app, () -> !contains(rows(lv), pUsed), "new cars only");
        assertTrue(contains(rows(lv), pNew));

        app.click(R.id.tvSelect);
        app.click(R.id.tvOnlySecondHand);
        // Choosing second-hand cars brings the source choice back.
        assertEquals(View.VISIBLE, app.find(R.id.llSource).getVisibility());
        app.click(R.id.tvProfileSource);
        app.click(R.id.btnOk);
        // The seller is a private user, so the private-seller source lists pUsed, and the
        // second-hand choice drops pNew.
        waitFor(app, () -> contains(rows(lv), pUsed), "used cars from private sellers");
        assertFalse(contains(rows(lv), pNew));

        app.click(R.id.tvSelect);
        app.click(R.id.tvShopSource);
        app.click(R.id.btnOk);
        // Every car here is a private user's, and the filters set so far still hold, so the dealer
        // source leaves the list empty.
        waitFor(app, () -> rows(lv).isEmpty(), "no dealer cars");
    }

    /** Job 4: brands by letter, "no limit", a brand's series; a series commits brand and series. */
    @Test
    public void brandPanel() throws Exception {
        User seller = register("j8brand");
        float passat = nextPrice(), golf = nextPrice(), audi = nextPrice();
        // Three cars of different models, later told apart by their series and brands.
        publish(seller, false, 421, passat, 1, "2016-01");
        publish(seller, false, 411, golf, 1, "2016-01");
        publish(seller, false, 111, audi, 1, "2016-01");
        App app = new App();
        visitHome(app);
        ListView lv = homeList(app);
        waitFor(app, () -> contains(rows(lv), passat), "list");

        app.click(R.id.tvAllBrand);
        ListView brands = (ListView) app.find(R.id.listViewBrands);
        // Six rows: the "no limit" entry and one row per brand.
        waitFor(app, () -> rows(brands).size() == 6, "brands");
        assertEquals(Arrays.asList("#", "A", "B", "D", "F"), texts(app.find(R.id.llChars)));
        // A row begins with its letter only where that letter starts; the second B brand has no
        // letter prefix.
        assertEquals(Arrays.asList("# | " + App.str(R.string.no_limit_brand), "A | 奥迪", "B | 宝马", "奔驰", "D | 大众", "F | 丰田"), rows(brands));
        letter(app, "F");
        // Tapping F scrolls the brand list away from its top, and tapping # brings the first rows
        // back into view.
        assertTrue(brands.getFirstVisiblePosition() > 0 && brands.getLastVisiblePosition() >= 6);
        letter(app, "#");
        assertTrue(brands.getFirstVisiblePosition() <= 1);

        // Row 4 is the D brand in the list asserted above; picking it loads its series rather than
        // committing a filter.
        clickRow(app, brands, 4);
        ListView series = (ListView) app.find(R.id.listViewCarSeries);
        waitFor(app, () -> rows(series).size() == 3, "series");
        assertEquals(Arrays.asList(App.str(R.string.no_limit), "高尔夫", "帕萨特"), rows(series));
        // Series row 2, the last series, filters by brand and series together, so golf drops out
        // and audi stays out.
        clickRow(app, series, 2);
        waitFor(app, () -> !contains(rows(lv), golf), "帕萨特 only");
        assertTrue(contains(rows(lv), passat));
        assertFalse(contains(rows(lv), audi));
        // The button shows the brand, then "..." and the series' last two characters, as the
        // asserted text shows.
        assertEquals("大众...萨特", text(app, R.id.tvAllBrand));

        app.click(R.id.tvAllBrand);
        clickRow(app, brands, 4);
        waitFor(app, () -> rows(series).size() == 3, "series again");
        // Series row 0 is "no limit", which commits the brand alone, so both of its cars come
        // back.
        clickRow(app, series, 0);
        waitFor(app, () -> contains(rows(lv), golf), "all of 大众");
        assertFalse(contains(rows(lv), audi));
        assertEquals("大众", text(app, R.id.tvAllBrand));

        app.click(R.id.tvAllBrand);
        // Brand row 0 is "no limit brand", which drops the brand filter and restores the button's
        // label.
        clickRow(app, brands, 0);
        waitFor(app, () -> contains(rows(lv), audi), "any brand");
        assertEquals(App.str(R.string.all_car_brand), text(app, R.id.tvAllBrand));
    }

    /** Job 5: a row's heart favourites and unfavourites the car; logged out it opens the login. */
    @Test
    public void favouriteFromRow() throws Exception {
        User seller = register("j8fav");
        float price = nextPrice();
        String carId = publish(seller, false, 411, price, 1, "2016-01");
        float otherPrice = nextPrice();
        // A second car of the same seller, used below to rebind the first car's row.
        publish(seller, false, 411, otherPrice, 1, "2016-01");
        User buyer = register("j8favbuyer");

        App app = new App();
        visitHome(app);
        ListView visitorList = homeList(app);
        waitFor(app, () -> contains(rows(visitorList), price), "list");
        // A visitor's tap on the heart goes to the login screen rather than to the server.
        rowView(app, visitorList, indexOf(rows(visitorList), price)).findViewById(R.id.ivLike).performClick();
        app.follow(3000);
        assertEquals(LoginFragment.class, app.fragment().getClass());

        // Logging in opens the Home tab again, so the list is fetched anew rather than reusing
        // visitorList.
        logIn(app, buyer);
        ListView lv = homeList(app);
        waitFor(app, () -> contains(rows(lv), price), "list");
        ImageView like = (ImageView) rowView(app, lv, indexOf(rows(lv), price)).findViewById(R.id.ivLike);
        like.performClick();
        // The toast is the only sign that the server answered, so the drawable and the server's
        // list are checked after it.
        waitFor(app, () -> App.str(R.string.collect_succcessful).equals(App.toast()), "favourited");
        assertTrue(shows(like, R.drawable.like_2));
        // The server's favourite list is read through the API, so the tap is checked on both the
        // screen and the server.
        assertEquals(Arrays.asList(carId), favourites(buyer));
        like.performClick();
        waitFor(app, () -> App.str(R.string.cancel_succcessful).equals(App.toast()), "unfavourited");
        assertTrue(shows(like, R.drawable.notlike_2));
        assertEquals(new ArrayList<String>(), favourites(buyer));

        // The row is rebound to another car before the reply comes: it keeps that car's heart.
        View row = rowView(app, lv, indexOf(rows(lv), price));
        row.findViewById(R.id.ivLike).performClick();
        ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getView(indexOf(rows(lv), otherPrice), row, lv);
        waitFor(app, () -> App.str(R.string.collect_succcessful).equals(App.toast()), "favourited again");
        // The reply favourites the first car on the server but must not paint its heart onto the
        // row that now shows the other car.
        assertTrue(shows((ImageView) row.findViewById(R.id.ivLike), R.drawable.notlike_2));
        assertEquals(Arrays.asList(carId), favourites(buyer));
    }

    /** Job 6: the car detail and all it leads to. */
    @Test
    public void carDetail() throws Exception {
        User seller = register("j8detail");
        User other = register("j8same");
        // Two photos are uploaded, red and blue, and given to the car as its files with types 1
        // and 2.
        String[] photos = {uploadPng(seller, 0xffff0000), uploadPng(seller, 0xff0000ff)};
        float price = nextPrice(), otherPrice = nextPrice(), newPrice = nextPrice();
        // The other user's car has the same model as the seller's, so it shows up among same-car
        // users and recommended cars.
        publish(other, false, 421, otherPrice, 5, "2013-01");
        publish(seller, false, 421, price, 3.5f, "2014-05", "car_intro", "One careful owner",
                "files_id", "[\"" + photos[0] + "\",\"" + photos[1] + "\"]", "files_type", "[\"1\",\"2\"]");
        // The VR address is built from the server's base URL and the new car's price, so it
        // differs from run to run.
        String vrUrl = App.server().getBaseUrl() + "files/vr-" + newPrice;
        publish(seller, true, 111, newPrice, 0, "", "vr_url", vrUrl);
        App app = new App();
        loginHome(app, register("j8buyer"));
        ListView lv = homeList(app);
        waitFor(app, () -> contains(rows(lv), price), "list");
        clickRow(app, lv, indexOf(rows(lv), price));
        assertEquals(CarDetailFragment.class, app.fragment().getClass());
        // The intro text is set only on this car, so its appearance means the detail has loaded.
        waitFor(app, () -> app.texts().contains("One careful owner"), "detail");
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("大众 帕萨特 2016款 330TSI DSG 御尊版",
                "¥ " + shown(price), "3.5", "2014-05", "j8detail:")));

        // Photos in the full-screen viewer; a long press saves one.
        app.click(R.id.ivCarIcon);
        assertEquals(View.VISIBLE, app.find(R.id.rlSeeMorePhotos).getVisibility());
        // The viewer shows one entry per uploaded photo.
        assertEquals(2, ((ViewGroup) app.find(R.id.ll)).getChildCount());
        ImageView photo = (ImageView) ((ViewPager) app.find(R.id.viewPager)).getChildAt(0).findViewById(R.id.iv);
        // Glide puts its drawable in only when the download has finished, so the wait is for the
        // real image.
        waitFor(app, () -> photo.getDrawable() instanceof com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable, "photo");
        long t = SystemClock.uptimeMillis();
        // A down event, a real 1.6-second wait and a one-pixel move at t + 1600 keep the touch
        // held for a long press before any up, which brings up the save popup.
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Thread.sleep(1600);
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 1600, MotionEvent.ACTION_MOVE, 11, 11, 0));
        popupClick(app, R.id.btnMoreFirst);
        assertEquals(App.str(R.string.save_to_album_successful), App.toast());
        // A short down-up pair on the photo is a tap, which closes the full-screen viewer.
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_DOWN, 10, 10, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 2100, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.GONE, app.find(R.id.rlSeeMorePhotos).getVisibility());

        app.click(R.id.rlCollect);
        waitFor(app, () -> App.str(R.string.collect_succcessful).equals(App.toast()), "collected");

        app.click(R.id.rlShare);
        popupClick(app, R.id.btnShareWechat);
        // The share library logs what it shares under the "OnekeyShare" tag, and the last message
        // is from this share; it must name the chosen platform and begin its text with the intro.
        String shared = ShadowLog.getLogsForTag("OnekeyShare").get(ShadowLog.getLogsForTag("OnekeyShare").size() - 1).msg;
        assertTrue(shared, shared.contains("platform=Wechat") || shared.contains("to Wechat"));
        assertTrue(shared, shared.contains("text=One careful owner,"));

        // This car has no VR address, so the VR entry only toasts.
        app.click(R.id.rlVrSeeCar);
        assertEquals(App.str(R.string.car_no_vr), App.toast());

        app.click(R.id.rlConnectToBuy);
        // Contacting a used car's seller opens a chat, and the first conversation is checked to
        // target the seller's id.
        assertEquals(String.valueOf(seller.id), RongIM.getInstance().getConversationList().get(0).getTargetId());

        // Same-car users: the other owner's avatar leads to his page (owners come in the order of their cars).
        RecyclerView users = (RecyclerView) app.find(R.id.recyclerViewSameUser);
        int owners = users.getAdapter().getItemCount();
        // Per the comment above, the second-to-last holder is the other owner; scrolling brings
        // that holder's view into being before it is read.
        users.scrollToPosition(owners - 2);
        waitFor(app, () -> users.findViewHolderForAdapterPosition(owners - 2) != null, "same-car users");
        users.findViewHolderForAdapterPosition(owners - 2).itemView.performClick();
        app.follow(3000);
        assertEquals(OtherUserFragment.class, app.fragment().getClass());
        // The user page gets the user's id as its "user_id" argument.
        assertEquals(other.id, app.fragment().getArguments().getInt("user_id"));
        back(app);

        // Recommended cars of the same model lead to their detail.
        RecyclerView same = (RecyclerView) app.find(R.id.recyclerViewSameCarRecommend);
        View recommended = null;
        // Each item is scrolled into view and laid out before it is read; the loop stops at the
        // first item whose price matches.
        for (int i = 0; recommended == null && i < same.getAdapter().getItemCount(); i++) {
            same.scrollToPosition(i);
            app.step();
            View item = same.findViewHolderForAdapterPosition(i).itemView;
            // The price here is the bare float text, without the unit that shown adds.
            if (String.valueOf(otherPrice).equals(((TextView) item.findViewById(R.id.tvPrice)).getText().toString())) recommended = item;
        }
        recommended.performClick();
        app.follow(3000);
        waitFor(app, () -> app.texts().contains("¥ " + shown(otherPrice)), "recommended car's detail");
        back(app);

        // Pulled up at its end, the detail shows the photos and parameters tabs.
        ListView detail = (ListView) app.find(R.id.listView);
        // The detail's list has to sit at its end for the pull-up to open the tabs.
        detail.setSelection(detail.getCount() - 1);
        app.step();
        drag(detail, 300, 50);
        waitFor(app, () -> app.find(R.id.llCarDetailTab).getVisibility() == View.VISIBLE, "tabs");
        // The photos tab is open first, and its two headings appear once it loads.
        waitFor(app, () -> app.texts().containsAll(Arrays.asList(App.str(R.string.car_photo_str_1), App.str(R.string.car_photo_str_2))), "photos tab");
        app.click(R.id.rlCarParams);
        waitFor(app, () -> app.texts().containsAll(Arrays.asList("大众", "帕萨特", "2016款 330TSI DSG 御尊版", "2014-05")), "parameters tab");
        back(app);

        // A new car: VR view, and the seller by phone.
        waitFor(app, () -> contains(rows(lv), newPrice), "list");
        // The list is still the Home list, since back has returned from the detail.
        clickRow(app, lv, indexOf(rows(lv), newPrice));
        waitFor(app, () -> app.texts().contains("¥ " + shown(newPrice)), "new car's detail");
        app.click(R.id.rlVrSeeCar);
        assertEquals(CarVRFragment.class, app.fragment().getClass());
        // A new car with a VR address opens the VR screen, and the shadow WebView reports the last
        // URL loaded.
        assertEquals(vrUrl, shadowOf((android.webkit.WebView) app.find(R.id.vrWebView)).getLastLoadedUrl());
        back(app);
        app.click(R.id.rlConnectToBuy);
        // Contacting a new car's seller asks for a phone call in a dialog instead of opening a
        // chat.
        AlertDialog call = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(call.isShowing());
        call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.step();
        // The harness keeps the intents that leave the app in app.external, and the last one is
        // the call.
        Intent dial = app.external.get(app.external.size() - 1);
        assertEquals("android.intent.action.CALL", dial.getAction());
        assertEquals("tel:" + App.str(R.string.connect_phone_number), dial.getDataString());
    }

    /** Job 7: same-model cars, same-model users and same-dream-car users; empty lists say so. */
    @Test
    public void sameCarScreens() throws Exception {
        User me = register("j8me");
        User other = register("j8twin");
        float twinPrice = nextPrice();
        // Both users share the car model and the dream-car brand and series, so each list has
        // someone to show.
        publish(other, false, 421, twinPrice, 2, "2015-01");
        call("v3/dreamCar/create", "session_id", other.session, "brand_id", "4", "series_id", "42");
        // My car is created with the same model as the twin's car, but it is not for sale.
        call("v3/car/create", "session_id", me.session, "model_id", "421");
        call("v3/dreamCar/create", "session_id", me.session, "brand_id", "4", "series_id", "42");
        App app = new App();
        loginHome(app, me);
        app.click(R.id.btnMe);
        assertEquals(MyFragment.class, app.fragment().getClass());
        app.click(R.id.rlMyLoveCar);
        // The love-car page loads before its links exist, so the wait is for the view rather than
        // the click.
        waitFor(app, () -> app.find(R.id.tvSameCarModel) != null, "my love car");

        app.click(R.id.tvSameCarModel);
        assertEquals(SameCarInfoFragment.class, app.fragment().getClass());
        ListView cars = (ListView) app.find(R.id.listView);
        waitFor(app, () -> contains(rows(cars), twinPrice), "same-model cars");
        assertEquals(App.str(R.string.same_car_model), text(app, R.id.tvTitle));
        // rlNoData is hidden when the list has rows.
        assertEquals(View.GONE, app.find(R.id.rlNoData).getVisibility());
        back(app);

        app.click(R.id.tvSameModelCarUser);
        ListView users = (ListView) app.find(R.id.listView);
        // At least two rows are awaited, since the twin and this user both own the model.
        waitFor(app, () -> rows(users).size() >= 2, "same-model users");
        assertTrue(rows(users).toString(), rows(users).stream().anyMatch(r -> r.contains("j8twin")));
        assertEquals(App.str(R.string.same_model_car_user), text(app, R.id.tvTitle));
        back(app);
        // Two backs leave the same-model users list and then the love-car page, returning to My
        // page.
        back(app);

        app.click(R.id.rlMyDreamCar);
        waitFor(app, () -> app.find(R.id.tvSameStyleUser) != null, "my dream car");
        app.click(R.id.tvSameStyleUser);
        ListView dreamers = (ListView) app.find(R.id.listView);
        waitFor(app, () -> rows(dreamers).stream().anyMatch(r -> r.contains("j8twin")), "same-dream-car users");
        assertEquals(View.GONE, app.find(R.id.rlNoData).getVisibility());
    }

    /** Job 7, empty: a car and a dream car nobody else shares show their no-data texts. */
    @Test
    public void sameCarScreensEmpty() throws Exception {
        User me = register("j8alone");
        // No other test here uses this model or this dream brand and series, so both lists should
        // be empty.
        call("v3/car/create", "session_id", me.session, "model_id", "511");
        call("v3/dreamCar/create", "session_id", me.session, "brand_id", "5", "series_id", "51");
        App app = new App();
        loginHome(app, me);
        app.click(R.id.btnMe);
        app.click(R.id.rlMyLoveCar);
        waitFor(app, () -> app.find(R.id.tvSameCarModel) != null, "my love car");
        app.click(R.id.tvSameCarModel);
        waitFor(app, () -> app.find(R.id.rlNoData).getVisibility() == View.VISIBLE, "no same-model cars");
        assertEquals(App.str(R.string.had_no_releted_car), text(app, R.id.tvNoData));
        back(app);
        back(app);
        app.click(R.id.rlMyDreamCar);
        waitFor(app, () -> app.find(R.id.tvSameStyleUser) != null, "my dream car");
        app.click(R.id.tvSameStyleUser);
        waitFor(app, () -> app.find(R.id.rlNoData).getVisibility() == View.VISIBLE, "no same-dream-car users");
        assertEquals(App.str(R.string.had_no_releted_user), text(app, R.id.tvNoData));
    }

    /** Job 8: search from the more menu: cars and users by keyword, keyword history, follow from the results. */
    @Test
    public void search() throws Exception {
        // The tag comes from the clock in base 36, so each run searches for names of its own: a
        // remainder of 123456 gives "q2n9c".
        String tag = "q" + Long.toString(System.nanoTime() % 1000000, 36);
        User seller = register("j8s" + tag + "a");
        // Both names share the "j8s" + tag prefix; the second holds an "&", and the test checks it
        // is found as typed.
        User second = register("j8s" + tag + "&b");
        float golf = nextPrice();
        publish(seller, false, 411, golf, 1, "2016-01");
        App app = new App();
        loginHome(app, register("j8searcher"));
        more(app, R.id.llSearch);
        assertEquals(SearchFragment.class, app.fragment().getClass());
        ListView lv = (ListView) app.find(R.id.listView);

        search(app, "高尔夫");
        waitFor(app, () -> contains(rows(lv), golf), "cars named 高尔夫");
        // Every car result has to show the keyword, not only the one published here.
        assertTrue(rows(lv).stream().allMatch(r -> r.contains("高尔夫")));

        // The user tab searches users; the keyword stays in the field until search sets a new one.
        app.click(R.id.rlUser);
        search(app, "j8s" + tag);
        waitFor(app, () -> rows(lv).size() == 2, "users");
        // The user whose name ends in "a" is expected before the one ending in "&b".
        assertTrue(rows(lv).get(0).startsWith("j8s" + tag + "a"));
        assertTrue(rows(lv).get(1).startsWith("j8s" + tag + "&b"));
        search(app, "nobody" + tag);
        waitFor(app, () -> app.find(R.id.rlNoFound).getVisibility() == View.VISIBLE, "nothing found");
        search(app, "j8s" + tag + "&b");
        waitFor(app, () -> rows(lv).size() == 1, "one user");
        ImageView follow = (ImageView) rowView(app, lv, 0).findViewById(R.id.ivFollow);
        follow.performClick();
        // fans reads the count from the server, so the follow is confirmed there and not only on
        // the icon.
        waitFor(app, () -> fans(second) == 1, "followed");
        assertTrue(shows(follow, R.drawable.yiguanzhu));

        // The keywords searched are offered next time, each once; one can be searched again or deleted.
        app.click(R.id.tvCancel);
        more(app, R.id.llSearch);
        ListView history = (ListView) app.find(R.id.listView);
        // The history rows begin with a space, and each keyword shows once in the order first
        // searched, even though the last keyword was searched twice in effect.
        assertEquals(Arrays.asList(" 高尔夫", " j8s" + tag, " nobody" + tag, " j8s" + tag + "&b"), rows(history));
        // Deleting row 2 removes the "nobody" keyword from the list straight away.
        rowView(app, history, 2).findViewById(R.id.ivDelete).performClick();
        app.step();
        assertEquals(Arrays.asList(" 高尔夫", " j8s" + tag, " j8s" + tag + "&b"), rows(history));
        clickRow(app, history, 0);
        // Tapping a history keyword reruns the search, and its results fill the same
        // R.id.listView, which the history variable still holds.
        waitFor(app, () -> contains(rows(history), golf), "history keyword searched");
        assertEquals("高尔夫", ((EditText) app.find(R.id.etSearch)).getText().toString());
        app.click(R.id.tvCancel);
        more(app, R.id.llSearch);
        // Searching a keyword again neither adds it a second time nor moves it.
        assertEquals(Arrays.asList(" 高尔夫", " j8s" + tag, " j8s" + tag + "&b"), rows((ListView) app.find(R.id.listView)));
    }

    /** Job 9: the more menu's history lists the cars the user looked at, latest first; logged out it asks for a login. */
    @Test
    public void visitHistory() throws Exception {
        User seller = register("j8hist");
        float first = nextPrice(), second = nextPrice();
        publish(seller, false, 411, first, 1, "2016-01");
        publish(seller, false, 411, second, 1, "2016-01");

        App app = new App();
        visitHome(app);
        more(app, R.id.llHistory);
        // A visitor asking for history is sent to the login screen.
        assertEquals(LoginFragment.class, app.fragment().getClass());

        logIn(app, register("j8looker"));
        ListView lv = homeList(app);
        waitFor(app, () -> contains(rows(lv), first), "list");
        // Each car's detail is opened in turn, waiting until its price shows so the visit is
        // recorded before going back.
        for (float price : new float[]{first, second}) {
            clickRow(app, lv, indexOf(rows(lv), price));
            waitFor(app, () -> app.texts().contains("¥ " + shown(price)), "detail");
            back(app);
        }
        more(app, R.id.llHistory);
        assertEquals(HistoryFragment.class, app.fragment().getClass());
        ListView seen = (ListView) app.find(R.id.listView);
        waitFor(app, () -> rows(seen).size() == 2, "history");
        // The car opened last shows first.
        assertTrue(rows(seen).get(0).contains(shown(second)));
        assertTrue(rows(seen).get(1).contains(shown(first)));
    }

    /** Job 9: ten cars seen fill a page; a pull-up finds no more, and the next pull-up asks for nothing. */
    @Test
    public void visitHistoryEndsAtAnEmptyPage() throws Exception {
        User seller = register("j8hist10");
        User looker = register("j8looker10");
        for (int i = 0; i < 10; i++) {
            // Loading a car's index with a session is how the server records a visit, so ten
            // visits are made without going through the app.
            call("v3/car/index", "session_id", looker.session, "car_id", publish(seller, false, 411, nextPrice(), 1, "2016-01"));
        }
        App app = new App();
        loginHome(app, looker);
        more(app, R.id.llHistory);
        ListView seen = (ListView) app.find(R.id.listView);
        waitFor(app, () -> rows(seen).size() == 10, "history");
        seen.setSelection(seen.getCount() - 1);
        app.step();
        drag(seen, 300, 50);
        // The footer shows while the next page is loading and hides when that page comes back
        // empty.
        assertEquals(View.VISIBLE, app.find(R.id.llPtrFooter).getVisibility());
        waitFor(app, () -> app.find(R.id.llPtrFooter).getVisibility() == View.GONE, "empty page");
        drag(seen, 300, 50);
        // Once a page has come back empty, a further pull-up neither shows the footer nor adds
        // rows.
        assertEquals(View.GONE, app.find(R.id.llPtrFooter).getVisibility());
        assertEquals(10, rows(seen).size());
    }

    /** Job 10: "sell a car" in the more menu opens the new-car or used-car form; logged out it asks for a login. */
    @Test
    public void postCarFromMoreMenu() throws Exception {
        App app = new App();
        visitHome(app);
        // A visitor asking to sell a car is sent to the login screen.
        more(app, R.id.llPostCar);
        assertEquals(LoginFragment.class, app.fragment().getClass());

        logIn(app, register("j8poster"));
        more(app, R.id.llPostCar);
        // When logged in, the entry opens a popup with two choices, and clickView stays hidden.
        assertEquals(View.GONE, app.find(R.id.clickView).getVisibility());
        popupClick(app, R.id.btnMoreFirst);
        assertEquals(PostSaleCarFragment.class, app.fragment().getClass());
        // The first choice opens the form with IS_NEW_CAR true, the second with it false.
        assertTrue(app.fragment().getArguments().getBoolean(PostSaleCarFragment.IS_NEW_CAR));
        back(app);
        more(app, R.id.llPostCar);
        popupClick(app, R.id.btnMoreSecond);
        assertEquals(PostSaleCarFragment.class, app.fragment().getClass());
        assertFalse(app.fragment().getArguments().getBoolean(PostSaleCarFragment.IS_NEW_CAR));
    }

    /** Job 11: the loan calculator's amounts, and the application with its checks. */
    @Test
    public void loan() throws Exception {
        User seller = register("j8loan");
        // A price of 30 makes the loan figures easy to check: 30 × 40% = 12.00.
        String carId = publish(seller, false, 421, 30f, 1, "2016-01");
        App app = new App();
        visitHome(app);
        ListView lv = homeList(app);
        waitFor(app, () -> !rows(lv).isEmpty(), "list");
        // The detail is found by car id, because a price of 30 is not unique among the cars of
        // these tests.
        detail(app, carId);
        app.click(R.id.rlLoan);
        assertEquals(LoanFragment.class, app.fragment().getClass());
        // 40% down over 24 months by default; the monthly payment is in yuan.
        assertEquals(App.str(R.string._wan, "12.00"), text(app, R.id.tvFistPayMoney));
        // 30 − 12 = 18 is financed, 180000 yuan over 24 months, a plain quotient of 7500; the
        // screen shows 7525.
        assertEquals("7525", text(app, R.id.tvMonthlyPayMoney));
        app.click(R.id.tvFirstPay20);
        app.click(R.id.tvPeriodization12);
        assertEquals(App.str(R.string._wan, "6.00"), text(app, R.id.tvFistPayMoney));
        // 20% down gives 6.00, leaving 24, that is 240000 yuan over 12 months; 20066 is shown
        // against a plain 20000.
        assertEquals("20066", text(app, R.id.tvMonthlyPayMoney));
        app.click(R.id.tvFirstPay80);
        app.click(R.id.tvPeriodization60);
        assertEquals(App.str(R.string._wan, "24.00"), text(app, R.id.tvFistPayMoney));
        // 80% down gives 24.00, leaving 6, that is 60000 yuan over 60 months; 1003 is shown
        // against a plain 1000.
        assertEquals("1003", text(app, R.id.tvMonthlyPayMoney));

        app.click(R.id.tvSubmitApply);
        // The form checks the name first and then the phone number, each with its own toast.
        assertEquals(App.str(R.string.please_input_name), App.toast());
        app.type(R.id.etName, "张三");
        app.click(R.id.tvSubmitApply);
        assertEquals(App.str(R.string.please_input_phone_number), App.toast());
        app.type(R.id.etPhoneNumber, "13800000000");
        // The loan screen's activity is kept before submitting so that its closing can be checked
        // after the screen is gone.
        Activity loanScreen = app.top();
        app.click(R.id.tvSubmitApply);
        waitFor(app, () -> App.str(R.string.applay_successful).equals(App.toast()), "applied");
        // A successful application closes the loan screen and returns to the car's detail.
        assertTrue(loanScreen.isFinishing() || loanScreen.isDestroyed());
        assertEquals(CarDetailFragment.class, app.fragment().getClass());
    }

    // ---- rules and faults the jobs rest on

    /** Search: "nothing found" gives way to the other tab's results; a pull-up with the keyword cleared ends its loading row. */
    @Test
    public void searchNothingFoundAndClearedKeyword() throws Exception {
        String tag = "m" + Long.toString(System.nanoTime() % 1000000, 36);
        // Ten users share the tag prefix, exactly one page of user results.
        for (int i = 0; i < 10; i++) register("j8" + tag + i);
        App app = new App();
        loginHome(app, register("j8searcher"));
        more(app, R.id.llSearch);
        ListView lv = (ListView) app.find(R.id.listView);
        app.click(R.id.rlUser);
        search(app, "j8" + tag);
        waitFor(app, () -> rows(lv).size() == 10, "ten users");
        app.click(R.id.rlCar);
        search(app, "nothing" + tag);
        waitFor(app, () -> app.find(R.id.rlNoFound).getVisibility() == View.VISIBLE, "nothing found");
        app.click(R.id.rlUser);
        // Going back to the user tab hides the car tab's "nothing found" and shows the ten users
        // kept from before.
        assertEquals(View.GONE, app.find(R.id.rlNoFound).getVisibility());
        assertEquals(View.VISIBLE, lv.getVisibility());
        assertEquals(10, rows(lv).size());

        ((EditText) app.find(R.id.etSearch)).setText("");
        lv.setSelection(lv.getCount() - 1);
        app.step();
        drag(lv, 300, 50);
        app.step();
        // The list ends up empty and the loading footer is hidden, so the pull-up does not leave a
        // loading row behind.
        assertTrue(rows(lv).isEmpty());
        assertEquals(View.GONE, app.find(R.id.llPtrFooter).getVisibility());
    }

    /** A visitor on a car's detail is asked to log in to collect, share or contact; VR needs no login. */
    @Test
    public void carDetailAsksVisitorsToLogIn() throws Exception {
        User seller = register("j8visited");
        float price = nextPrice();
        String carId = publish(seller, false, 411, price, 1, "2016-01");
        App app = new App();
        visitHome(app);
        waitFor(app, () -> contains(rows(homeList(app)), price), "list");
        detail(app, carId);
        // The share log and the chat list are counted before the taps, so that any share or chat
        // they started would show as a difference.
        int shares = ShadowLog.getLogsForTag("OnekeyShare").size();
        int chats = RongIM.getInstance().getConversationList().size();
        for (int id : new int[]{R.id.rlCollect, R.id.rlShare, R.id.rlConnectToBuy}) {
            // The toast shadow is reset before each tap so that each assertion sees the toast from
            // that tap and not an earlier one.
            ShadowToast.reset();
            app.click(id);
            assertEquals(App.str(R.string.please_login_first), App.toast());
        }
        // Settling gives any request a tap might have sent time to reach the server before its
        // counts are read.
        app.settle(300);
        assertEquals(0, favouriteCount(carId));
        assertEquals(shares, ShadowLog.getLogsForTag("OnekeyShare").size());
        assertEquals(chats, RongIM.getInstance().getConversationList().size());
        app.click(R.id.rlVrSeeCar);
        assertEquals(App.str(R.string.car_no_vr), App.toast());
        assertEquals(CarDetailFragment.class, app.fragment().getClass());
    }

    // ---- server setup through its API

    static int fans(User u) {
        try {
            // The helpers used in waitFor conditions cannot throw checked exceptions, so a failed
            // call is turned into an AssertionError.
            return data("v3/user/homepage", "user_id", String.valueOf(u.id)).get("fans_num").getAsInt();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Shared by nextPrice and nextSmallPrice and seeded from the clock modulo 300, so a new run
     * against the same server starts at another offset.
     */
    private static final AtomicInteger PRICE = new AtomicInteger(300 + (int) (System.nanoTime() % 300));

    /** A price no other car of these tests has, shown as e.g. "412.25 ×10k". */
    static float nextPrice() {
        // If the counter stands at 412, this returns 413.25.
        return PRICE.incrementAndGet() + 0.25f;
    }

    /** As nextPrice, below 100. */
    static float nextSmallPrice() {
        // The counter is taken modulo 90, so with the counter at 412 the result is 413 % 90 + 0.75
        // = 53.75.
        return PRICE.incrementAndGet() % 90 + 0.75f;
    }

    /**
     * The price goes into the resource string as String.valueOf(price), so 413.25f becomes
     * "413.25" and 0.0125f becomes "0.0125".
     */
    static String shown(float price) {
        return App.str(R.string._wan, String.valueOf(price));
    }

    /** A car for sale in city 101; returns its id. */
    static String publish(User u, boolean newCar, int modelId, float price, float mileage, String boardTime, String... extra) throws Exception {
        // Every car is placed in city 101, and the extra arguments are added after the fixed
        // fields as further name and value pairs.
        List<String> f = new ArrayList<>(Arrays.asList("session_id", u.session, "model_id", String.valueOf(modelId),
                "price", String.valueOf(price), "mileage", String.valueOf(mileage), "board_time", boardTime, "city_id", "101"));
        f.addAll(Arrays.asList(extra));
        // A new car and a used car go to different endpoints; the car id comes back under
        // data.car_info.car_id.
        JsonObject r = call(newCar ? "v3/publishcar/newCar" : "v3/publishcar/create", f.toArray(new String[0]));
        return r.getAsJsonObject("data").getAsJsonObject("car_info").get("car_id").getAsString();
    }

    static List<String> favourites(User u) throws Exception {
        List<String> ids = new ArrayList<>();
        // Ids are returned in the order the server lists them, so an empty result compares equal
        // to an empty ArrayList.
        JsonArray list = data("v3/favoritecar/list", "session_id", u.session).getAsJsonArray("car_list");
        list.forEach(e -> ids.add(e.getAsJsonObject().getAsJsonObject("car_info").get("car_id").getAsString()));
        return ids;
    }

    static int favouriteCount(String carId) throws Exception {
        // The car's index is read without a session, returning the server's favourite count.
        return data("v3/car/index", "car_id", carId).getAsJsonObject("car_info").get("fav_num").getAsInt();
    }

    // ---- the user's side

    /** From a new install through the guide to the login screen. */
    static void toLogin(App app) {
        app.launch();
        ViewPager vp = (ViewPager) app.find(R.id.viewPager);
        // The guide has three pages; only the children with click listeners are tapped, to leave
        // the guide.
        vp.setCurrentItem(2);
        app.step();
        for (int i = 0; i < vp.getChildCount(); i++) {
            if (vp.getChildAt(i).hasOnClickListeners()) {
                vp.getChildAt(i).performClick();
            }
        }
        // Following up to five seconds lets the app reach the login screen, which is then
        // asserted.
        app.follow(5000);
        assertEquals(LoginFragment.class, app.fragment().getClass());
    }

    static void visitHome(App app) {
        toLogin(app);
        // The login screen's rlVis opens the Home tab without an account.
        app.click(R.id.rlVis);
    }

    static void loginHome(App app, User u) {
        toLogin(app);
        logIn(app, u);
    }

    /** Logs in on the login screen shown, which opens the Home tab. */
    static void logIn(App app, User u) {
        app.type(R.id.etUser, u.phone);
        app.type(R.id.etPassword, u.password);
        app.find(R.id.btnLogin).performClick();
        app.follow(10000);
        // The login toast is the check that the login worked before the caller goes on.
        assertEquals(App.str(R.string.login_successful), App.toast());
    }

    static ListView homeList(App app) {
        return (ListView) app.find(R.id.listView);
    }

    /** Opens the more menu of the Home tab's top bar and taps an entry. */
    static void more(App app, int entry) {
        // The top bar's right icon opens the menu.
        app.click(R.id.ivRight);
        app.click(entry);
    }

    static void sort(App app, int entry) {
        app.click(R.id.tvSort);
        app.click(entry);
    }

    static void search(App app, String keyword) {
        EditText et = (EditText) app.find(R.id.etSearch);
        et.setText(keyword);
        // The editor action triggers the search just as the keyboard's search key would, and a
        // single step lets it start.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.step();
    }

    static void back(App app) {
        // Back goes to the top activity, and following up to three seconds lets the previous
        // screen settle.
        app.top().onBackPressed();
        app.follow(3000);
    }

    /** Opens the car's detail from the Home list. */
    static void detail(App app, String carId) {
        ListView lv = homeList(app);
        // The adapter is walked with its headers, so the header count is taken off i to get the
        // item index that clickRow expects.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object item = lv.getAdapter().getItem(i);
            if (item instanceof com.beans.ResponCarListBean && carId.equals(((com.beans.ResponCarListBean) item).getCar_info().getCar_id())) {
                clickRow(app, lv, i - lv.getHeaderViewsCount());
                // rlLoan exists only on the detail screen, so the wait is for the new screen.
                waitFor(app, () -> app.find(R.id.rlLoan) != null, "detail");
                return;
            }
        }
        throw new AssertionError("car " + carId + " not in " + rows(lv));
    }

    static void popupClick(App app, int id) {
        // The popup is taken as the latest one the shadow application knows, which is the one just
        // opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(id).performClick();
        app.follow(3000);
    }

    static void letter(App app, String letter) {
        ViewGroup chars = (ViewGroup) app.find(R.id.llChars);
        for (int i = 0; i < chars.getChildCount(); i++) {
            // The letter must match the text of a child of llChars exactly.
            if (letter.equals(((TextView) chars.getChildAt(i)).getText().toString())) {
                chars.getChildAt(i).performClick();
                app.step();
                return;
            }
        }
        throw new AssertionError("no letter " + letter);
    }

    /** Drags the end thumb of a range slider from one fraction of its track to another. */
    static void dragSlider(App app, int id, float from, float to) {
        app.step();
        View v = app.find(id);
        assertTrue("slider not laid out", v.getWidth() > 0);
        // The track is taken to start and end 10 dp in from each side: with a width of 500 at
        // density 1, pad is 10 and track is 480, so from 1 to 0.7 moves x from 490 to 346.
        float pad = v.getResources().getDisplayMetrics().density * 10;
        float track = v.getWidth() - 2 * pad;
        long t = SystemClock.uptimeMillis();
        // The y of 10 only has to land on the slider; all three events use the same base time t.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pad + track * from, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, pad + track * to, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, pad + track * to, 10, 0));
    }

    /** A finger drag on the view from y0 to y1 (down pulls to refresh, up at the end loads more). */
    static void drag(View v, float y0, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten equal moves between the ends: for a drag from 20 to 400, the first moves to 20 +
            // 380 × 1 / 10 = 58 and the last to 400.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, y0 + (y1 - y0) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, y1, 0));
    }

    static void waitFor(App app, BooleanSupplier condition, String what) {
        // The deadline is fifteen seconds of real time, settling the app 200 ms between checks;
        // the error message names what was awaited and describes the app's state.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + what + " on " + app.describe());
            app.settle(200);
        }
    }

    /** Whether the image view shows that drawable resource. */
    static boolean shows(ImageView iv, int resId) {
        // Drawables from the same resource share their constant state, so comparing it tells which
        // resource the view shows without comparing pixels.
        return iv.getDrawable().getConstantState() == RuntimeEnvironment.getApplication().getResources().getDrawable(resId).getConstantState();
    }

    static String text(App app, int id) {
        return ((TextView) app.find(id)).getText().toString();
    }

    /** The row view of the list's item index, scrolled into sight. */
    static View rowView(App app, ListView lv, int index) {
        // Item indexes leave out the headers, while ListView positions count them.
        int position = index + lv.getHeaderViewsCount();
        lv.setSelection(position);
        app.step();
        // Children exist only for visible positions, so the child index is the position minus the
        // first visible one.
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    static void clickRow(App app, ListView lv, int index) {
        int position = index + lv.getHeaderViewsCount();
        // The row is clicked at its ListView position, through the list's own click handling.
        lv.performItemClick(rowView(app, lv, index), position, lv.getItemIdAtPosition(position));
        app.follow(3000);
    }

    /** The texts of each row of the list, as the rows show them, joined by " | ". */
    static List<String> rows(ListView lv) {
        Adapter a = lv.getAdapter();
        // Unwrapping the header adapter leaves header and footer views out of the rows.
        if (a instanceof HeaderViewListAdapter) a = ((HeaderViewListAdapter) a).getWrappedAdapter();
        List<String> out = new ArrayList<>();
        // Each row is built afresh with no convert view, so its texts match the adapter's current
        // data; a list with no adapter gives no rows.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            out.add(String.join(" | ", texts(a.getView(i, null, lv))));
        }
        return out;
    }

    static int indexOf(List<String> rows, float price) {
        for (int i = 0; i < rows.size(); i++) {
            // The first row that shows the price is returned, and a missing price fails the test.
            if (rows.get(i).contains(shown(price))) return i;
        }
        throw new AssertionError(shown(price) + " not in " + rows);
    }

    static boolean contains(List<String> rows, float price) {
        // Matching uses shown, so a price is found only in the same format the row displays.
        return rows.stream().anyMatch(r -> r.contains(shown(price)));
    }

    /** Whether the rows show each of the texts, in this order. */
    static boolean order(List<String> rows, String... shown) {
        // Each text is searched for only after the row where the previous one was found, so
        // matches must be in order but need not be next to each other.
        int at = -1;
        for (String s : shown) {
            int found = -1;
            for (int i = at + 1; i < rows.size() && found < 0; i++) {
                if (rows.get(i).contains(s)) found = i;
            }
            // For rows "a", "b", "c" and the texts "b" then "a", "b" is found at 1 and nothing
            // after it holds "a", so the result is false.
            if (found < 0) return false;
            at = found;
        }
        return true;
    }
}
