/*
 * Drives the app from a new install through the Me tab under Robolectric and checks what the user
 * would see. Each test first builds its own users, posts, cars and follows on the server with
 * user, post and call, so nothing is shared between tests. It then logs in with login, or with
 * toUserPage for someone else's page. It taps through the screens and waits with app.until for
 * background loads before asserting texts, counts, drawables and which fragment is showing. The
 * server's refused set and the network switch are shared state, and each test that changes them
 * sets them back within the test.
 */
package com.privimex.pbibi;

import static com.privimex.pbibi.Api.*;
import static com.privimex.pbibi.App.popup;
import static com.privimex.pbibi.MessageJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.privimex.pbibi.fragments.EditPostFragment;
import com.privimex.pbibi.fragments.EditUserProfileFragment;
import com.privimex.pbibi.fragments.FollowFanFragment;
import com.privimex.pbibi.fragments.MyDreamCarFragment;
import com.privimex.pbibi.fragments.MyFragment;
import com.privimex.pbibi.fragments.MyLoveCarFragment;
import com.privimex.pbibi.fragments.MySaleCarFragment;
import com.privimex.pbibi.fragments.OtherUserFragment;
import com.privimex.pbibi.fragments.QuanziDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import io.rong.imkit.RongIM;

/**
 * Issue 11, the Me tab: my page, editing my profile, follows and fans, another user's page and
 * sharing my page. Other users, their posts, cars and follows are made through the server's own
 * HTTP API (helpers in MessageJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class MeJobsTest {

    /**
     * Eleven posts against a first page of ten, so pulling up has exactly one more post to fetch.
     */
    @Test
    public void myPageShowsProfileAndPostsThreeToARow() throws Exception {
        User me = user("Mo");
        User a = user("Al");
        User b = user("Bo");
        for (int i = 0; i < 11; i++) post(me, "my post " + i);
        call("v3/user/updateall", "session_id", me.session, "signature", "Car fan", "gender", "2");
        call("v3/friendship/create", "session_id", a.session, "user_id", "" + me.id);
        call("v3/friendship/create", "session_id", b.session, "user_id", "" + me.id);
        call("v3/friendship/create", "session_id", me.session, "user_id", "" + a.id);
        Phone app = login(me);
        app.tap(R.id.btnMe);
        ListView list = (ListView) in(app, R.id.listView);
        // Waits until both fans (a and b) are counted and ten post cells have texts, one text per
        // cell.
        app.until(() -> text(app, R.id.tvFans).equals(App.str(R.string.fans_, "2")) && rowTexts(list).size() == 10);
        assertEquals(me.nickname, ((TextView) app.find(R.id.tvTitle)).getText().toString());
        // The number shown is the user id plus 10000; for example, id 5 shows as 10005.
        assertEquals(App.str(R.string.bibi_no, "" + (me.id + 10000)), text(app, R.id.tvBibiNo));
        // Only me following a counts here, because a and b following me are fans.
        assertEquals(App.str(R.string.follow_, "1"), text(app, R.id.tvFollow));
        assertEquals("Car fan", text(app, R.id.tvBio));
        // Sending gender "2" through updateall is expected to show the woman drawable.
        assertEquals(R.drawable.woman, shadowOf(((ImageView) in(app, R.id.ivSex)).getDrawable()).getCreatedFromResId());
        // Ten posts in four rows, each cell showing its photo count; the next page adds the 11th.
        assertEquals(4, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // Four rows hold up to twelve cells, so the eleventh post lands in the fourth row and the
        // data row count stays at 4.
        pullUp(app, list);
        app.until(() -> rowTexts(list).size() == 11);

        // The second cell of the first data row opens "my post 9", so posts are listed newest
        // first.
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.iv2).performClick();
        app.until(() -> app.fragment() instanceof QuanziDetailFragment && app.texts().contains("my post 9"));
        app.back();
        list.getAdapter().getView(1, null, list).findViewById(R.id.rlPostNow).performClick(); // in the list's header
        app.until(() -> app.fragment() instanceof EditPostFragment);
    }

    @Test
    public void editProfileSavesAndShowsOnMyPage() throws Exception {
        // Puts a photo in the album before logging in, so the album grid has a first cell to pick
        // later.
        albumPhoto();
        User me = user("Ed");
        Phone app = login(me);
        app.tap(R.id.btnMe);
        // The avatar is tapped only after the page has set its click listener; an earlier tap
        // would do nothing.
        app.until(() -> in(app, R.id.ivAvater) != null && in(app, R.id.ivAvater).hasOnClickListeners());
        app.tap(R.id.ivAvater);
        app.until(() -> app.fragment() instanceof EditUserProfileFragment);
        assertEquals(me.nickname, text(app, R.id.etNickName));
        // A new user's gender is expected to show as man.
        assertEquals(App.str(R.string.man), text(app, R.id.tvSex));
        app.type(R.id.etNickName, "Edwin");
        app.type(R.id.etBio, "Drives a wagon");
        app.tap(R.id.llGender);
        ((NumberPicker) popup().getContentView().findViewById(R.id.npWheelFirst)).setValue(1);
        popup().getContentView().findViewById(R.id.tvWheelOk).performClick();
        assertEquals(App.str(R.string.woman), text(app, R.id.tvSex));
        // The avatar: from the album, cropped.
        app.tap(R.id.llCamera);
        // This popup button opens the album grid that the next line waits for.
        popup().getContentView().findViewById(R.id.btnMoreSecond).performClick();
        app.until(() -> app.find(R.id.gridView) != null && ((GridView) app.find(R.id.gridView)).getChildCount() > 0);
        GridView grid = (GridView) app.find(R.id.gridView);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        app.until(() -> app.find(R.id.cutPhotoView) != null);
        // Confirming the crop is expected to return to the profile editor.
        app.tap(R.id.tvOk);
        app.until(() -> app.fragment() instanceof EditUserProfileFragment);
        // A failed avatar upload is told and the page stays to save again.
        App.server().refused.add("/upload");
        app.tap(R.id.tvFinish);
        app.until(() -> App.str(R.string.create_failed).equals(App.toast()));
        App.server().refused.remove("/upload");
        assertTrue(app.fragment() instanceof EditUserProfileFragment);
        app.tap(R.id.tvFinish);

        // Waits for the saved bio on my page, which means the second save reached the server and
        // the page reloaded.
        app.until(() -> app.fragment() instanceof MyFragment && text(app, R.id.tvBio).equals("Drives a wagon"));
        assertEquals("Edwin", ((TextView) app.find(R.id.tvTitle)).getText().toString());
        assertEquals(R.drawable.woman, shadowOf(((ImageView) in(app, R.id.ivSex)).getDrawable()).getCreatedFromResId());
        // The cropped photo, uploaded, is the avatar the server keeps and my page shows.
        String avatar = data("v3/user/homepage", "user_id", "" + me.id).getAsJsonObject("user_info")
                .getAsJsonObject("profile").get("avatar").getAsString();
        // The avatar URL under the server's files/ path shows that the cropped photo was stored by
        // the upload.
        assertTrue(avatar, avatar.startsWith(App.server().getBaseUrl() + "files/"));
        Object request = in(app, R.id.ivAvater).getTag(); // Glide's request for the view
        // The model field of Glide's request is the URL being loaded, which must equal the avatar
        // the server keeps.
        assertEquals(avatar, ReflectionHelpers.getField(request, "model"));
    }

    @Test
    public void followsAndFansPageAndOpenAUser() throws Exception {
        User me = user("Fi");
        User a = user("Gus");
        User b = user("Hal");
        call("v3/friendship/create", "session_id", me.session, "user_id", "" + a.id);
        call("v3/friendship/create", "session_id", me.session, "user_id", "" + b.id);
        // Eleven fans against a page of ten, so the fans tab has exactly one fan left to load
        // more.
        User[] fans = new User[11];
        for (int i = 0; i < fans.length; i++) {
            fans[i] = user("Fan");
            call("v3/friendship/create", "session_id", fans[i].session, "user_id", "" + me.id);
        }
        Phone app = login(me);
        app.tap(R.id.btnMe);
        app.until(() -> text(app, R.id.tvFollow).equals(App.str(R.string.follow_, "2")));
        app.tap(R.id.tvFollow);
        app.until(() -> app.fragment() instanceof FollowFanFragment);
        ListView list = (ListView) in(app, R.id.listView);
        // Each follow row gives its nickname and "Message", in the order the follows were made.
        app.until(() -> rowTexts(list).equals(Arrays.asList(a.nickname, "Message", b.nickname, "Message")));
        app.tap(R.id.rlFan);
        // The first page holds ten fans at two texts each, which makes 20 texts, with the oldest
        // fan first.
        app.until(() -> rowTexts(list).size() == 20);
        assertEquals(fans[0].nickname, rowTexts(list).get(0));
        pullUp(app, list);
        app.until(() -> rowTexts(list).size() == 22);
        // After loading more, the eleventh fan's nickname is at index 20, just past the first
        // page's 20 texts.
        assertEquals(fans[10].nickname, rowTexts(list).get(20));

        // Position n is fans[n-1]'s row, as the click on position 3 opening fans[2] shows; tapping
        // Message starts a chat with that fan's id.
        list.getAdapter().getView(2, null, list).findViewById(R.id.tvPrivateMsg).performClick();
        assertEquals("" + fans[1].id, RongIM.getInstance().getConversationList().get(0).getTargetId());
        clickRow(app, list, 3);
        app.until(() -> app.fragment() instanceof OtherUserFragment && text(app, R.id.tvTitle).equals(fans[2].nickname));
    }

    @Test
    public void anotherUsersPage() throws Exception {
        User me = user("Ivy");
        User a = user("Jo");
        User b = user("Kim");
        post(a, "jo's first");
        post(a, "jo's second");
        call("v3/car/create", "session_id", a.session, "model_id", "111");
        call("v3/publishcar/create", "session_id", a.session, "model_id", "211", "price", "30", "board_time", "2016-05");
        call("v3/dreamCar/create", "session_id", a.session, "brand_id", "3", "series_id", "31");
        // a must follow me so that toUserPage can reach a through my fans list.
        call("v3/friendship/create", "session_id", a.session, "user_id", "" + me.id);
        // a ends up with one fan (b) and one follow (me), as the counts checked below require.
        call("v3/friendship/create", "session_id", b.session, "user_id", "" + a.id);
        Phone app = toUserPage(me, a);
        ListView list = (ListView) in(app, R.id.listView);
        // a's two posts fill two cells, giving two texts.
        app.until(() -> rowTexts(list).size() == 2);
        assertEquals(App.str(R.string.bibi_no, "" + (a.id + 10000)), text(app, R.id.tvBibiNo));
        assertEquals(App.str(R.string.follow_, "1"), text(app, R.id.tvFollow));
        assertEquals(App.str(R.string.fans_, "1"), text(app, R.id.tvFans));
        // a never set a signature, so the placeholder text is shown.
        assertEquals(App.str(R.string.user_have_no_bio), text(app, R.id.tvBio));
        assertEquals(App.str(R.string.follow), text(app, R.id.tvFollowState));

        // Follow and then unfollow, each checked against the server's list rather than only the
        // button.
        app.tap(R.id.rlFollowState);
        app.until(() -> text(app, R.id.tvFollowState).equals(App.str(R.string.followed)));
        assertEquals(1, following(me).size());
        app.tap(R.id.rlFollowState);
        app.until(() -> text(app, R.id.tvFollowState).equals(App.str(R.string.follow)));
        assertEquals(0, following(me).size());

        app.tap(R.id.rlChat);
        assertEquals("" + a.id, RongIM.getInstance().getConversationList().get(0).getTargetId());

        app.tap(R.id.rlMyLoveCar);
        // The love-car page is expected to show A4L for the car made above.
        app.until(() -> app.fragment() instanceof MyLoveCarFragment && app.texts().toString().contains("A4L"));
        app.back();
        app.tap(R.id.rlMySale);
        app.until(() -> app.fragment() instanceof MySaleCarFragment && app.texts().toString().contains("30"));
        app.back();
        app.tap(R.id.rlMyDreamCar);
        app.until(() -> app.fragment() instanceof MyDreamCarFragment && app.texts().size() > 3);
        assertTrue(app.texts().toString(), app.texts().contains("奔驰C级"));
    }

    @Test
    public void shareMyPage() throws Exception {
        User me = user("Sia");
        call("v3/user/updateall", "session_id", me.session, "signature", "Roads and cars", "avatar", upload(me));
        post(me, "a post");
        Phone app = login(me);
        app.tap(R.id.btnMe);
        ListView list = (ListView) in(app, R.id.listView);
        app.until(() -> rowTexts(list).size() == 1);
        // Clears the log so that the first OnekeyShare entry is the one made by this share.
        ShadowLog.clear();
        app.tap(R.id.ivRight);
        popup().getContentView().findViewById(R.id.btnShareWechat).performClick();
        String shared = ShadowLog.getLogsForTag("OnekeyShare").get(0).msg;
        System.out.println("SHARED " + shared);
        assertTrue(shared, shared.contains("title=" + me.nickname + "的主页"));
        // The shared text is the signature followed by a comma.
        assertTrue(shared, shared.contains("text=Roads and cars,"));
        // The link is the server's share path for my user id.
        assertTrue(shared, shared.contains("url=" + App.server().getBaseUrl() + "share/user/" + me.id));
    }

    /**
     * On another user's page: the avatar is theirs, not a way into my profile editor; the counts
     * open their lists; a follow tap that fails (no network) changes nothing, so the next tap does
     * what the button says.
     */
    @Test
    public void anotherUsersPageActsOnThatUser() throws Exception {
        User me = user("Lu");
        User a = user("Mae");
        User c = user("Ned");
        call("v3/friendship/create", "session_id", a.session, "user_id", "" + me.id);
        call("v3/friendship/create", "session_id", a.session, "user_id", "" + c.id);
        // me already follows a, so the button starts as followed.
        call("v3/friendship/create", "session_id", me.session, "user_id", "" + a.id);
        Phone app = toUserPage(me, a);
        app.until(() -> text(app, R.id.tvFollowState).equals(App.str(R.string.followed)));

        // With the network off, the follow tap must fail without changing state; idle waits for
        // the background request to finish before the network is restored.
        network(false);
        app.tap(R.id.rlFollowState);
        app.idle();
        network(true);
        assertEquals(App.str(R.string.followed), text(app, R.id.tvFollowState));
        // Because the failed tap changed nothing, this tap unfollows.
        app.tap(R.id.rlFollowState);
        app.until(() -> text(app, R.id.tvFollowState).equals(App.str(R.string.follow)));
        assertEquals(0, following(me).size());

        app.tap(R.id.ivAvater);
        // Tapping another user's avatar must not leave their page; the pause gives time for any
        // navigation that might happen.
        app.settle(300);
        assertTrue(app.fragment() instanceof OtherUserFragment);
        app.tap(R.id.tvFollow);
        app.until(() -> app.fragment() instanceof FollowFanFragment);
        ListView list = (ListView) in(app, R.id.listView);
        // a follows me and c; my own row shows no "Message" text, while c's row does.
        app.until(() -> rowTexts(list).equals(Arrays.asList(me.nickname, c.nickname, "Message")));
    }

    /** Back on a tab already loaded, load-more follows that tab's own list. */
    @Test
    public void fansTabKeepsLoadingMoreAfterSwitchingTabs() throws Exception {
        User me = user("Oli");
        User a = user("Pat");
        call("v3/friendship/create", "session_id", me.session, "user_id", "" + a.id);
        for (int i = 0; i < 11; i++) {
            // Eleven fans, one more than a page, for load-more to fetch.
            call("v3/friendship/create", "session_id", user("Fan").session, "user_id", "" + me.id);
        }
        Phone app = login(me);
        app.tap(R.id.btnMe);
        app.until(() -> text(app, R.id.tvFollow).equals(App.str(R.string.follow_, "1")));
        app.tap(R.id.tvFollow);
        app.until(() -> app.fragment() instanceof FollowFanFragment);
        ListView list = (ListView) in(app, R.id.listView);
        app.until(() -> rowTexts(list).size() == 2);
        app.tap(R.id.rlFan);
        app.until(() -> rowTexts(list).size() == 20);
        app.tap(R.id.rlFollow);
        app.until(() -> rowTexts(list).size() == 2);
        app.tap(R.id.rlFan);
        // Returning to the fans tab is expected to keep its first page of 20 texts.
        app.until(() -> rowTexts(list).size() == 20);
        pullUp(app, list);
        // The pull-up must add the second page of fans, reaching 22 texts, not load the follows
        // list.
        app.until(() -> rowTexts(list).size() == 22);
    }

    // ---- helpers

    static String text(App app, int id) {
        // Throws when in finds no view, so callers that may run before the page exists check
        // in(...) != null first, as toUserPage does.
        return ((TextView) in(app, id)).getText().toString();
    }

    /** The users u follows, by the server. */
    static com.google.gson.JsonArray following(User u) throws Exception {
        // Type "1" asks the server for the users u follows.
        return data("v3/friendship/list", "session_id", u.session, "type", "1").getAsJsonArray("friendship_list");
    }

    /** Logged in as me, from my fans list to the page of fan (who must follow me). */
    static Phone toUserPage(User me, User fan) {
        Phone app = login(me);
        app.tap(R.id.btnMe);
        // Waits until the fans count exists and is not zero, so the fans list has a row to open.
        app.until(() -> in(app, R.id.tvFans) != null && !text(app, R.id.tvFans).equals(App.str(R.string.fans_, "0")));
        app.tap(R.id.tvFans);
        app.until(() -> app.fragment() instanceof FollowFanFragment);
        ListView list = (ListView) in(app, R.id.listView);
        app.until(() -> rowTexts(list).contains(fan.nickname));
        // Each fan row gives two texts, so the text index divided by 2 is the row, plus 1 for the
        // header; for example, index 4 gives position 3.
        clickRow(app, list, 1 + rowTexts(list).indexOf(fan.nickname) / 2);
        // Done only once the other user's page shows the fan's nickname as its title.
        app.until(() -> app.fragment() instanceof OtherUserFragment && text(app, R.id.tvTitle).equals(fan.nickname));
        return app;
    }

    /** A JPEG in the camera folder that the album's media store lists. */
    static File albumPhoto() throws Exception {
        // The folder is under the app's external files directory, not the shared storage.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM/Camera");
        dir.mkdirs();
        // The same file name is used on every call, so a second call overwrites the first photo.
        File f = new File(dir, "me.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(App.jpeg(800, 600, 0xff44aa66));
        }
        // Registers the file's path, the Camera bucket and the JPEG type with the media store,
        // which is how the album grid finds it.
        App.mediaStore(new String[]{f.getAbsolutePath(), "Camera", "image/jpeg"});
        return f;
    }
}
