package com.privimex.pbibi;

import static com.privimex.pbibi.Api.*;
import static com.privimex.pbibi.App.texts;
import static com.privimex.pbibi.App.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.beans.ResponCarListBean;
import com.privimex.pbibi.activitys.HomeActivity;
import com.privimex.pbibi.adapters.CarItemAdapter;
import com.privimex.pbibi.fragments.CarDetailFragment;
import com.privimex.pbibi.fragments.CommentMeFragment;
import com.privimex.pbibi.fragments.LikeMeFragment;
import com.privimex.pbibi.fragments.LoginFragment;
import com.privimex.pbibi.fragments.QuanziDetailFragment;
import com.utils.GBExecutionPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Issue 10, the Messages tab: the conversation list with its three fixed rows and the chats
 * started elsewhere, comments to me and likes to me. Other users and their comments and likes are
 * made through the server's own HTTP API. The helpers here serve MeJobsTest too.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

    @Test
    public void conversationListShowsFixedRowsThenStartedChats() throws Exception {
        User me = user("Mia");
        User seller = user("Sam");
        User fan = user("Fay");
        String carId = data("v3/publishcar/create", "session_id", seller.session, "model_id", "111", "price", "23",
                "board_time", "2015-01").getAsJsonObject("car_info").get("car_id").getAsString();
        call("v3/friendship/create", "session_id", fan.session, "user_id", "" + me.id);
        // A guest is sent to the login page.
        Phone app = toLoginPage();
        app.click(R.id.rlVis);
        app.tap(R.id.btnXiaoxi);
        app.until(() -> app.fragment() instanceof LoginFragment);
        signIn(app, me);

        // A seller's car: its detail page, "contact to buy".
        ListView cars = (ListView) in(app, R.id.listView);
        app.until(() -> carRow(cars, carId) > 0);
        clickRow(app, cars, carRow(cars, carId));
        app.until(() -> app.fragment() instanceof CarDetailFragment && app.texts().toString().contains("A4L"));
        app.tap(R.id.rlConnectToBuy);
        app.back();
        // A user: my fans list, "Message" on a row.
        app.tap(R.id.btnMe);
        app.until(() -> in(app, R.id.tvFans) != null && in(app, R.id.tvFans).getVisibility() == View.VISIBLE);
        app.click(R.id.tvFans);
        ListView fans = (ListView) in(app, R.id.listView);
        app.until(() -> fans.getAdapter().getCount() == 3);
        fans.getAdapter().getView(1, null, fans).findViewById(R.id.tvPrivateMsg).performClick();
        app.back();

        app.tap(R.id.btnXiaoxi);
        app.until(() -> in(app, R.id.listView) != null);
        ListView list = (ListView) in(app, R.id.listView);
        List<String> rows = rowTexts(list);
        assertEquals(Arrays.asList(App.str(R.string.system_message), App.str(R.string.comment), App.str(R.string.like_me)),
                rows.subList(0, 3));
        assertEquals(Arrays.asList("" + fan.id, "" + seller.id), rows.subList(3, 5));
        // Opening the seller's chat again makes it the newest.
        clickRow(app, list, 4);
        assertEquals(Arrays.asList("" + seller.id, "" + fan.id), rowTexts(list).subList(3, 5));
    }

    @Test
    public void commentsToMePageAndOpenThePost() throws Exception {
        User me = user("Max");
        User other = user("Ola");
        int first = post(me, "first post");
        int second = post(me, "second post");
        for (int i = 0; i < 10; i++) comment(other, first, "nice " + i);
        comment(other, second, "great second");
        Phone app = login(me);
        app.tap(R.id.btnXiaoxi);
        app.until(() -> in(app, R.id.listView) != null);
        clickRow(app, (ListView) in(app, R.id.listView), 1);
        ListView list = (ListView) in(app, R.id.listView);
        app.until(() -> app.fragment() instanceof CommentMeFragment && list.getAdapter().getCount() == 12);
        assertEquals(Arrays.asList(other.nickname, "great second"), rowTexts(list).subList(0, 2));
        assertTrue(rowTexts(list).get(2).matches("\\d{4}-\\d{2}-\\d{2}"));
        pullUp(app, list);
        app.until(() -> list.getAdapter().getCount() == 13);
        assertEquals("nice 0", rowTexts(list).get(31));
        assertEquals(View.GONE, in(app, R.id.rlNoData).getVisibility());

        clickRow(app, list, 1);
        app.until(() -> app.fragment() instanceof QuanziDetailFragment && app.texts().contains("second post"));
    }

    @Test
    public void likesToMePageAndOpenThePost() throws Exception {
        User me = user("Lea");
        User a = user("Ann");
        User b = user("Ben");
        int[] posts = new int[6];
        for (int i = 0; i < posts.length; i++) posts[i] = post(me, "post " + i);
        for (int p : posts) {
            like(a, p);
            like(b, p);
        }
        Phone app = login(me);
        app.tap(R.id.btnXiaoxi);
        app.until(() -> in(app, R.id.listView) != null);
        clickRow(app, (ListView) in(app, R.id.listView), 2);
        ListView list = (ListView) in(app, R.id.listView);
        app.until(() -> app.fragment() instanceof LikeMeFragment && list.getAdapter().getCount() == 12);
        assertEquals(b.nickname, rowTexts(list).get(0));
        assertTrue(rowTexts(list).get(1).matches("\\d{4}-\\d{2}-\\d{2}"));
        assertEquals(a.nickname, rowTexts(list).get(2));
        pullUp(app, list);
        app.until(() -> list.getAdapter().getCount() == 14);

        clickRow(app, list, 3);
        app.until(() -> app.fragment() instanceof QuanziDetailFragment && app.texts().contains("post 4"));
    }

    /** Nothing to list shows the empty view; a page that fails is asked for again, not skipped. */
    @Test
    public void emptyListsAndFailedPages() throws Exception {
        User me = user("Eve");
        User other = user("Oz");
        int p = post(me, "a post");
        for (int i = 0; i < 11; i++) comment(other, p, "c" + i);
        Phone app = login(me);
        app.tap(R.id.btnXiaoxi);
        app.until(() -> in(app, R.id.listView) != null);
        clickRow(app, (ListView) in(app, R.id.listView), 2);
        app.until(() -> app.fragment() instanceof LikeMeFragment && in(app, R.id.rlNoData).getVisibility() == View.VISIBLE);
        app.back();

        clickRow(app, (ListView) in(app, R.id.listView), 1);
        ListView list = (ListView) in(app, R.id.listView);
        app.until(() -> app.fragment() instanceof CommentMeFragment && list.getAdapter().getCount() == 12);
        network(false);
        pullUp(app, list);
        app.until(() -> App.str(R.string.please_check_network).equals(App.toast()));
        network(true);
        pullUp(app, list);
        app.until(() -> list.getAdapter().getCount() == 13);
        assertEquals("c0", rowTexts(list).get(31));
    }

    // ---- helpers, also used by MeJobsTest

    static void comment(User u, int post, String content) throws Exception {
        call("v3/comment/create", "session_id", u.session, "feed_id", "" + post, "content", content);
    }

    static void like(User u, int post) throws Exception {
        call("v3/like/create", "session_id", u.session, "feed_id", "" + post);
    }

    /** The app's host, with the waits these jobs use. */
    static class Phone extends App {
        /** Runs the app until its background requests are done. */
        void idle() {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) GBExecutionPool.getExecutor();
            until(() -> pool.getTaskCount() == pool.getCompletedTaskCount());
            settle(50);
        }

        /** The back key: closes the top screen. */
        void back() {
            Activity top = top();
            top.onBackPressed();
            until(() -> top() != top);
            settle(100);
        }
    }

    /** From a new install: the guide, then the login page. */
    static Phone toLoginPage() {
        Phone app = new Phone();
        app.launch();
        ViewPager pager = (ViewPager) app.find(R.id.viewPager);
        pager.setCurrentItem(2);
        app.step();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).hasOnClickListeners()) pager.getChildAt(i).performClick();
        }
        app.until(() -> app.fragment() instanceof LoginFragment);
        return app;
    }

    /** On the login page: logs in as u, to the home screen. */
    static void signIn(Phone app, User u) {
        app.type(R.id.etUser, u.phone);
        app.type(R.id.etPassword, u.password);
        app.click(R.id.btnLogin);
        app.until(() -> app.top() instanceof HomeActivity && app.fragment() != null);
        app.settle(300);
    }

    /** From a new install, logged in as u on the home screen. */
    static Phone login(User u) {
        Phone app = toLoginPage();
        signIn(app, u);
        return app;
    }

    /** The view with that id in the fragment a user sees. */
    static View in(App app, int id) {
        return app.fragment() == null ? null : app.fragment().getView().findViewById(id);
    }

    /** The texts of every data row of the list, in order, as the user sees them scrolling through it. */
    static List<String> rowTexts(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            out.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    /** A tap on the row at that list position (headers included). */
    static void clickRow(App app, ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        app.follow(3000);
        app.settle(100);
    }

    /** The list position of the car on the home list, or -1. */
    static int carRow(ListView list, String carId) {
        CarItemAdapter adapter = (CarItemAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<ResponCarListBean> cars = adapter.getDatas() == null ? Collections.<ResponCarListBean>emptyList() : adapter.getDatas();
        for (int i = 0; i < cars.size(); i++) {
            if (carId.equals(cars.get(i).getCar_info().getCar_id())) return i + 1;
        }
        return -1;
    }

    /** Scrolls to the end of the list and pulls up there. */
    static void pullUp(App app, ListView list) {
        list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays the list out
        float x = list.getWidth() / 2f;
        float y = list.getHeight() - 20;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_MOVE, x, y - 30);
        touch(list, MotionEvent.ACTION_MOVE, x, y - 60);
        touch(list, MotionEvent.ACTION_UP, x, y - 60);
        app.step();
    }

    /** Connects the device to a network, or takes it off. */
    static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
