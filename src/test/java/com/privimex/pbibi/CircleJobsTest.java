/*
 * Drives the app's circle tab end to end under Robolectric. Each test first builds its data over
 * the server's HTTP API through Api (users, posts, likes, comments), then starts the app with App
 * and moves through the screens by clicking view ids and pulling lists. Results are checked
 * through list adapters, toasts, popups, the share log and the bytes the server stores. Most
 * screens load in the background, so each action is followed by waitUntil, settle or follow rather
 * than checked at once. The helpers read whichever list the visible fragment holds at the moment
 * of the call, so the same helper serves the circle lists, comments and likers.
 */
package com.privimex.pbibi;

import static com.privimex.pbibi.Api.*;
import static com.privimex.pbibi.App.popup;
import static com.privimex.pbibi.App.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.beans.CommentInfoBean;
import com.beans.FeedInfoBean;
import com.beans.UserInfoBean;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.privimex.pbibi.activitys.BaseActivity;
import com.privimex.pbibi.activitys.HomeActivity;
import com.privimex.pbibi.adapters.DragPhotoAdapter;
import com.privimex.pbibi.fragments.BannerFragment;
import com.privimex.pbibi.fragments.EditPostFragment;
import com.privimex.pbibi.fragments.LikeListFragment;
import com.privimex.pbibi.fragments.LoginFragment;
import com.privimex.pbibi.fragments.MyFragment;
import com.privimex.pbibi.fragments.OtherUserFragment;
import com.privimex.pbibi.fragments.PreviewFragment;
import com.privimex.pbibi.fragments.QuanziDetailFragment;
import com.privimex.pbibi.fragments.QuanziFragment;
import com.privimex.pbibi.fragments.SelectAlbumPhotoFragment;
import com.privimex.pbibi.manager.DataManger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The circle tab's jobs (issue 9), run from the app's start against the server's replacement:
 * lists and banners, banner pages, likes, deleting posts, comments, likers, photos, sharing and
 * new posts. Other users' posts, likes and comments are made through the server's HTTP API.
 * The upload SDK's okhttp runs on the JDK's TLS classes (conscrypt off); the camera hands over a
 * photo (PhotoCamera) and the album lists files made here (album()).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = App.PhotoCamera.class)
public class CircleJobsTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own App with an empty
     * activity stack and an empty list of external intents.
     */
    private final App app = new App();

    @Before
    public void emptySlots() {
        // Both DataManger slots are set to null before the app starts, so each test begins with
        // neither slot holding a bean.
        DataManger.getInstance().setData(null);
        DataManger.getInstance().setData2(null);
    }

    // ---- jobs

    @Test
    public void listsRefreshLoadMoreBannersAndFollow() throws Exception {
        // Eleven posts is one more than the ten rows the first page holds, as asserted below.
        // Newest first, page one holds posts 10 down to 1, so only a second page can bring in post
        // 0.
        User ann = user("Ann");
        for (int i = 0; i < 11; i++) post(ann, "ann post " + i);
        User me = user("Me");
        // Following ann through the API makes the follow tab, checked at the end, list only ann's
        // posts.
        call("v3/friendship/create", "session_id", me.session, "user_id", String.valueOf(ann.id));
        // rlVis on the login page enters as a visitor, without an account.
        toLogin();
        app.click(R.id.rlVis);
        app.click(R.id.btnQuanzi);
        app.waitUntil(() -> items().size() == 10, 5000);
        assertEquals("ann post 10", items().get(0).getPost_content());
        // a visitor's like opens the login page
        row("ann post 10").findViewById(R.id.llDianzan).performClick();
        // The like needs an account, so the app is followed until the login screen is on top.
        app.follow(3000);
        assertTrue(app.fragment() instanceof LoginFragment);
        app.pressBack();

        // Loading the next page appends to the ten rows, so index 1 is still the second-newest
        // post.
        pullUp(list());
        app.waitUntil(() -> items().size() > 10, 5000);
        assertEquals("ann post 9", items().get(1).getPost_content());
        assertTrue(contents(items()).contains("ann post 0"));
        // The new post exists only on the server until a refresh. After pullDown the list holds
        // one fresh first page of 10 (12 posts now exist), with the new post on top.
        post(ann, "fresh one");
        pullDown(list());
        app.waitUntil(() -> "fresh one".equals(first(items())), 5000);
        assertEquals(10, items().size());

        // The hot list's pager shows the server's banners, three here. The dots layout next to the
        // pager has one child for each banner.
        app.click(R.id.rlHot);
        app.waitUntil(() -> pager() != null && pager().getAdapter().getCount() == 3, 5000);
        ViewGroup dots = (ViewGroup) ((View) pager().getParent()).findViewById(R.id.ll);
        assertEquals(3, dots.getChildCount());
        int first = pager().getCurrentItem();
        // Nothing is touched here, so the page can only change if the pager turns by itself as
        // step() feeds real time to the looper.
        app.waitUntil(() -> pager().getCurrentItem() != first, 5000);

        // A visitor asking for the follow tab is sent to login. After the login, the circle tab
        // and the follow tab are opened again.
        app.click(R.id.rlFollow);
        assertTrue(app.fragment() instanceof LoginFragment);
        app.type(R.id.etUser, me.phone);
        app.type(R.id.etPassword, me.password);
        app.click(R.id.btnLogin);
        app.waitUntil(() -> app.top() instanceof HomeActivity, 5000);
        app.click(R.id.btnQuanzi);
        app.click(R.id.rlFollow);
        // isShown is also required, so the check does not read the follow list before it is
        // displayed.
        app.waitUntil(() -> !items().isEmpty() && list().isShown(), 5000);
        assertEquals("fresh one", items().get(0).getPost_content());
        for (FeedInfoBean post : items()) assertEquals(ann.id, post.getPost_user_info().getUser_id());
    }

    @Test
    public void bannerShowsItsPostsOrVrPageAndTakesAPost() throws Exception {
        // Registers a back camera so the camera screen used by addCameraPhoto can open one.
        cameras();
        User me = user("Me");
        // Eleven posts, so the banner's list (as the pullUp below shows) has more than one page.
        for (int i = 0; i < 10; i++) post(me, "older " + i);
        post(me, "before banner");
        login(me);
        app.click(R.id.btnQuanzi);
        app.click(R.id.rlHot);
        app.waitUntil(() -> pager() != null && pager().getAdapter().getCount() == 3, 5000);
        // Jumps without animation, and settle lets the pager lay out before its child views are
        // searched.
        pager().setCurrentItem(1, false);
        app.settle(50);
        // Pager children are not kept in page order, so bannerPage looks the child up by its page
        // position.
        bannerPage(1).performClick();
        app.follow(3000);
        assertTrue(app.fragment() instanceof BannerFragment);
        app.waitUntil(() -> !items().isEmpty(), 5000);
        assertTrue(app.texts().contains("周末自驾游"));
        // the list goes back to its selected row as it lays out: select the last post first
        list().setSelection(list().getCount() - 2);
        pullUp(list());
        app.waitUntil(() -> items().size() > 10, 5000);

        // Posting from the banner page: the camera adds one photo, the text carries the phone
        // number to stay unique, then send.
        app.click(R.id.ivPostNow);
        addCameraPhoto();
        app.type(R.id.etPost, "from the banner " + me.phone);
        app.click(R.id.tvSend);
        // Sending returns to the banner page, which must then show the new post at the top.
        app.waitUntil(() -> app.fragment() instanceof BannerFragment, 10000);
        app.waitUntil(() -> ("from the banner " + me.phone).equals(first(items())), 5000);
        // a fresh first page, not the second page again
        assertEquals(10, items().size());
        // Back on the circle tab, the newest list is read by its fragment tag, whether shown or
        // not, to check it was refreshed as well.
        app.pressBack();
        app.waitUntil(() -> ("from the banner " + me.phone).equals(first(listOf("TYPE_NEWEST"))), 5000);

        // Banner 0 opens a web page instead of a post list; the WebView's last loaded URL is
        // compared with the server's showroom page.
        app.click(R.id.rlHot);
        app.waitUntil(() -> pager() != null, 3000);
        pager().setCurrentItem(0, false);
        app.settle(50);
        bannerPage(0).performClick();
        app.follow(3000);
        String vr = App.server().getBaseUrl() + "vr/showroom.html";
        assertEquals(vr, shadowOf((WebView) app.find(R.id.vrWebView)).getLastLoadedUrl());
        // press() only steps the looper, since sharing opens a popup rather than a new screen. The
        // share log's last line then holds the title and text taken from the app's strings, and
        // the page URL.
        app.press(R.id.ivShare);
        popup().getContentView().findViewById(R.id.btnShareWechat).performClick();
        assertTrue(lastShare(), lastShare().contains("title=" + App.str(R.string.vr_see_car) + ", text=" + App.str(R.string.bibicar_vr)));
        assertTrue(lastShare(), lastShare().endsWith("url=" + vr));
    }

    @Test
    public void likeAndUnlikeFromListAndDetail() throws Exception {
        // The post's text carries the poster's phone number, so row() matches exactly this post
        // even when other posts exist on the server.
        User ann = user("Ann");
        post(ann, "like me " + ann.phone);
        User me = user("Me");
        login(me);
        app.click(R.id.btnQuanzi);
        app.waitUntil(() -> !items().isEmpty(), 5000);
        String text = "like me " + ann.phone;
        // One tap likes the post and the count becomes 1; the likers' avatar row then shows. A
        // second tap takes the like back and the count returns to 0.
        row(text).findViewById(R.id.llDianzan).performClick();
        app.waitUntil(() -> "1".equals(rowText(text, R.id.tvDianzanNum)), 5000);
        assertTrue(row(text).findViewById(R.id.recyclerView).isShown());
        row(text).findViewById(R.id.llDianzan).performClick();
        app.waitUntil(() -> "0".equals(rowText(text, R.id.tvDianzanNum)), 5000);

        // The same toggle on the detail page: the header shows the zan_guo text with the count 1,
        // and with no likers left the rlLikes block is hidden.
        open(text);
        app.click(R.id.ivDianzan);
        app.waitUntil(() -> app.texts().contains(App.str(R.string.zan_guo, "1")), 5000);
        app.click(R.id.ivDianzan);
        app.waitUntil(() -> !app.find(R.id.rlLikes).isShown(), 5000);
    }

    @Test
    public void deleteMyPostFromListAndDetail() throws Exception {
        // Posts are made in the order mine A, not mine, mine B, so the newest-first list reads B,
        // not mine, A.
        User me = user("Me");
        User ann = user("Ann");
        post(me, "mine A " + me.phone);
        post(ann, "not mine " + ann.phone);
        post(me, "mine B " + me.phone);
        login(me);
        app.click(R.id.btnQuanzi);
        app.waitUntil(() -> items().size() >= 3, 5000);
        // Delete is offered only on the user's own posts.
        assertFalse(row("not mine " + ann.phone).findViewById(R.id.tvDelete).isShown());
        row("mine B " + me.phone).findViewById(R.id.tvDelete).performClick();
        app.waitUntil(() -> App.str(R.string.delete_succcessful).equals(App.toast()), 5000);
        // contents joins the texts with '|', so "mine B" is found inside "mine B " followed by the
        // phone number.
        assertFalse(contents(items()).contains("mine B"));

        // Deleting from the detail page leaves it for HomeActivity with the same toast. With B and
        // A gone, the post that is not mine comes first among the three.
        open("mine A " + me.phone);
        app.click(R.id.tvDelete);
        app.waitUntil(() -> app.top() instanceof HomeActivity, 5000);
        assertEquals(App.str(R.string.delete_succcessful), App.toast());
        app.waitUntil(() -> !contents(items()).contains("mine A"), 5000);
        assertEquals("not mine " + ann.phone, first(items()));
    }

    @Test
    public void commentsPageReplyCommentAndDelete() throws Exception {
        // Twelve comments: a first page of ten and a second page of two, as the waits below check.
        User ann = user("Ann");
        int p = post(ann, "talk " + ann.phone);
        for (int i = 0; i < 12; i++) {
            call("v3/comment/create", "session_id", ann.session, "feed_id", String.valueOf(p), "content", "c" + i);
        }
        User me = user("Me");
        login(me);
        app.click(R.id.btnQuanzi);
        open("talk " + ann.phone);
        app.waitUntil(() -> comments().size() == 10, 5000);
        // The header shows the total (tiao with 12) even while only ten comments are loaded.
        assertTrue(app.texts().contains(App.str(R.string.tiao, "12")));
        pullUp(list());
        app.waitUntil(() -> comments().size() == 12, 5000);

        // a tap on another's comment opens the input bar as a reply to it
        list().performItemClick(null, 2 + 1, 0);
        // After the tap on the comment, the input bar appears with a hint naming the author as the
        // one being replied to.
        app.settle(100);
        assertTrue(app.find(R.id.etComment).isShown());
        assertEquals(App.str(R.string.replay_somebody, ann.nickname), ((EditText) app.find(R.id.etComment)).getHint().toString());
        // A reply is shown as the text somebody_replay_somebody with both nicknames, followed by a
        // colon.
        send("thanks");
        app.waitUntil(() -> "thanks".equals(last(comments()).getContent()), 5000);
        assertEquals(App.str(R.string.comment_succcessful), App.toast());
        assertTrue(app.texts().contains(App.str(R.string.somebody_replay_somebody, me.nickname, ann.nickname) + ":"));

        // An empty comment is refused with a toast and nothing is sent.
        send("");
        assertEquals("请输入评论！", App.toast());
        send("nice car");
        app.waitUntil(() -> "nice car".equals(last(comments()).getContent()), 5000);
        // A comment that went through clears the input field.
        assertEquals("", ((EditText) app.find(R.id.etComment)).getText().toString());

        // The position offset of 2 is the same as for the tap above; with two leading rows, this
        // is the last comment, the user's own "nice car". Tapping one's own comment asks to delete
        // it, and the positive button confirms.
        list().performItemClick(null, 2 + comments().size() - 1, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(App.str(R.string.are_you_sure_delete), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitUntil(() -> App.str(R.string.delete_succcessful).equals(App.toast()), 5000);
        // With "nice car" gone, the reply "thanks" is the last comment again.
        assertEquals("thanks", last(comments()).getContent());
    }

    @Test
    public void likersListPagesAndOpensALikersPage() throws Exception {
        User ann = user("Ann");
        int p = post(ann, "popular " + ann.phone);
        List<User> fans = new ArrayList<>();
        // Each fan's nickname gets a unique number from user(), so the final wait can find
        // fans.get(0) by name.
        for (int i = 0; i < 11; i++) {
            fans.add(user("Fan" + i + "_"));
            call("v3/like/create", "session_id", fans.get(i).session, "feed_id", String.valueOf(p));
        }
        User me = user("Me");
        login(me);
        app.click(R.id.btnQuanzi);
        open("popular " + ann.phone);
        // Waits for the detail header to count all 11 likes before opening the likers list.
        app.waitUntil(() -> app.texts().contains(App.str(R.string.zan_guo, "11")), 5000);
        app.click(R.id.rlLikes);
        assertTrue(app.fragment() instanceof LikeListFragment);
        // Likers page ten at a time. After the pull-up the list runs from fans 0, the first to
        // like, to fans 10, the last.
        app.waitUntil(() -> likers().size() == 10, 5000);
        pullUp(list());
        app.waitUntil(() -> likers().size() == 11, 5000);
        assertEquals(fans.get(0).id, likers().get(0).getUser_id());
        assertEquals(fans.get(10).id, last(likers()).getUser_id());

        // Refreshing drops the second page again, back to ten rows.
        pullDown(list());
        app.waitUntil(() -> likers().size() == 10, 5000);
        // Position 1 is expected to open fans 0's page, as the wait on that nickname confirms.
        list().performItemClick(null, 1, 0);
        app.follow(3000);
        assertTrue(app.fragment() instanceof OtherUserFragment);
        app.waitUntil(() -> app.texts().contains(fans.get(0).nickname), 5000);
    }

    @Test
    public void photoViewerSavesToAlbumOnLongPress() throws Exception {
        User ann = user("Ann");
        post(ann, "photo " + ann.phone);
        // As a visitor: saving a photo to the album needs no account.
        toLogin();
        app.click(R.id.rlVis);
        app.click(R.id.btnQuanzi);
        open("photo " + ann.phone);
        // Tapping the photo opens the full-screen viewer (rlSeeMorePhotos).
        app.waitUntil(() -> app.find(R.id.ivPhotos).isShown(), 5000);
        app.press(R.id.ivPhotos);
        assertTrue(app.find(R.id.rlSeeMorePhotos).isShown());
        ImageView photo = ((ViewPager) app.find(R.id.viewPager)).getChildAt(0).findViewById(R.id.iv);
        // The save needs the loaded bitmap, so the test waits until Glide has bound one to the
        // page's ImageView.
        app.waitUntil(() -> photo.getDrawable() instanceof GlideBitmapDrawable, 5000);
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), App.str(R.string.app_name));
        // The album folder may already hold files from earlier runs, so the count is taken first
        // and must grow by exactly one.
        int saved = album.exists() ? album.listFiles().length : 0;
        photo.performLongClick();
        popup().getContentView().findViewById(R.id.btnMoreFirst).performClick();
        assertEquals(App.str(R.string.save_to_album_successful), App.toast());
        assertEquals(saved + 1, album.listFiles().length);
        // A single tap closes the viewer.
        photo.performClick();
        assertFalse(app.find(R.id.rlSeeMorePhotos).isShown());
    }

    @Test
    public void sharePostFromListAndDetail() throws Exception {
        User ann = user("Ann");
        int p = post(ann, "share me " + ann.phone);
        // The share link is the server's share path followed by the post id that post() returned.
        String url = App.server().getBaseUrl() + "share/post/" + p;
        toLogin();
        app.click(R.id.rlVis);
        app.click(R.id.btnQuanzi);
        app.waitUntil(() -> !items().isEmpty(), 5000);
        // From the list row: the popup's share target is logged with the poster's nickname in the
        // title, the post text, the first photo's URL and the share link.
        row("share me " + ann.phone).findViewById(R.id.llShare).performClick();
        app.waitUntil(() -> popup() != null && popup().isShowing(), 5000);
        popup().getContentView().findViewById(R.id.btnShareWechat).performClick();
        String imageUrl = items().get(0).getPost_files().get(0).getFile_url();
        assertEquals("would share to Wechat (silent=false, theme=CLASSIC): title=" + ann.nickname + "的动态, text=share me " + ann.phone
                + ", imageUrl=" + imageUrl + ", url=" + url, lastShare());

        open("share me " + ann.phone);
        app.waitUntil(() -> app.texts().contains("share me " + ann.phone), 5000);
        // From the detail page, two more targets are tried. One share repeats the title, text and
        // image, and the other puts the text and the link in one text, split by a newline.
        app.press(R.id.ivTransfer);
        popup().getContentView().findViewById(R.id.btnShareWechatMoments).performClick();
        assertTrue(lastShare(), lastShare().contains("to WechatMoments (silent=false, theme=CLASSIC): title=" + ann.nickname + "的动态, text=share me " + ann.phone + ", imageUrl=" + imageUrl));
        app.press(R.id.ivShare);
        popup().getContentView().findViewById(R.id.btnShareSinaWeibo).performClick();
        assertTrue(lastShare(), lastShare().contains("text=share me " + ann.phone + "\n" + url));
    }

    @Test
    public void newPostWithAlbumAndCameraPhotosLeadsNewest() throws Exception {
        // Ten album photos, one more than the nine a post may hold.
        List<File> photos = album(10);
        cameras();
        User me = user("Me");
        login(me);
        app.click(R.id.btnQuanzi);
        app.click(R.id.ivRight);
        assertTrue(app.fragment() instanceof EditPostFragment);
        // Sending with no photo is refused with a toast.
        app.press(R.id.tvSend);
        assertEquals(App.str(R.string.please_upload_photo), App.toast());

        // On the empty grid, cell 0 is the add cell. The popup's second button opens the album
        // picker.
        tapCell(grid(), 0);
        popup().getContentView().findViewById(R.id.btnMoreSecond).performClick();
        app.follow(3000);
        assertTrue(app.fragment() instanceof SelectAlbumPhotoFragment);
        GridView albumGrid = (GridView) app.find(R.id.gridView);
        // Each cell is scrolled into view before the tap. The tenth pick is refused
        // (max_select_photos), leaving nine, as the Next label shows.
        for (int i = 0; i < 10; i++) {
            albumGrid.setSelection(i);
            tapCell(albumGrid, i);
        }
        assertEquals(App.str(R.string.max_select_photos), App.toast());
        assertEquals(App.str(R.string.next_, "9"), ((TextView) app.find(R.id.tvNext)).getText().toString());
        app.click(R.id.tvPreview);
        assertTrue(app.fragment() instanceof PreviewFragment);
        // The preview pages through the nine picks and starts at 1/9.
        assertTrue(app.texts().contains("1/9"));
        app.click(R.id.ivBack);
        app.click(R.id.tvNext);
        app.waitUntil(() -> gridFiles().size() == 9, 3000);
        // the album lists the newest first: p9 .. p1 were picked
        assertEquals(photos.get(9).getName(), gridFiles().get(0));
        assertEquals(9, grid().getAdapter().getCount());
        // with 9 in there is no add cell: a tap on the last photo opens nothing
        PopupWindow before = popup();
        // With nine photos the adapter has no add cell. Tapping the last cell must show no new
        // popup: either the earlier one stays or none is showing.
        tapCell(grid(), 8);
        assertTrue(popup() == before || !popup().isShowing());

        // Removing the first photo (p9) leaves eight, so p8 now leads and the add cell comes back
        // for the camera shot, which goes last.
        grid().getChildAt(0).findViewById(R.id.ivSelect).performClick();
        app.settle(50);
        assertEquals(8, gridFiles().size());
        assertEquals(photos.get(8).getName(), gridFiles().get(0));
        addCameraPhoto();
        assertEquals(9, gridFiles().size());
        String shot = gridFiles().get(8);

        // long press the first photo and drag it onto the third
        GridView g = grid();
        View c0 = g.getChildAt(0), c2 = g.getChildAt(2);
        // The press is held for 800 ms of real time, longer than the long-press delay, so the drag
        // starts before the move. Moving p8 from index 0 onto index 2 gives p7, p6, p8.
        touch(g, MotionEvent.ACTION_DOWN, c0.getLeft() + 5, c0.getTop() + 5);
        app.settle(800);
        touch(g, MotionEvent.ACTION_MOVE, c2.getLeft() + 5, c2.getTop() + 5);
        touch(g, MotionEvent.ACTION_UP, c2.getLeft() + 5, c2.getTop() + 5);
        app.settle(50);
        assertEquals(List.of("p7.jpg", "p6.jpg", "p8.jpg", "p5.jpg", "p4.jpg", "p3.jpg", "p2.jpg", "p1.jpg", shot), gridFiles());

        // The grid's file order is copied before sending, to be compared with the stored photos
        // afterwards.
        List<File> order = new ArrayList<>(((DragPhotoAdapter) grid().getAdapter()).getDatas());
        // The text holds '&', '+' and "%25", which form encoding treats specially, so the post
        // must keep them as typed.
        String text = "my trip " + me.phone + ": 4 stops & 2 ferries + 100%25";
        app.type(R.id.etPost, text);
        app.click(R.id.tvSend);
        app.waitUntil(() -> app.top() instanceof HomeActivity, 15000);
        app.waitUntil(() -> text.equals(first(items())), 5000);
        // the stored photos keep the grid's order
        assertEquals(9, items().get(0).getPost_files().size());
        for (int i = 0; i < 9; i++) {
            // Each stored photo is downloaded and its bytes compared with the file at the same
            // grid position, which checks order and content together.
            try (InputStream in = new URL(items().get(0).getPost_files().get(i).getFile_url()).openStream()) {
                assertArrayEquals(order.get(i).getName(), Files.readAllBytes(order.get(i).toPath()), in.readAllBytes());
            }
        }
    }

    // ---- rules the jobs rest on

    /**
     * A new post from the Me tab: after deleting a post there (its detail leaves a FeedInfoBean in
     * the shared slot) the new-post page still opens; and once the circle tab has been opened,
     * coming back from the post keeps the Me tab shown while newest is refreshed behind it.
     */
    @Test
    public void newPostFromMeTab() throws Exception {
        // A back camera is registered so addCameraPhoto can open one.
        cameras();
        User me = user("Me");
        post(me, "old one " + me.phone);
        login(me);
        app.click(R.id.btnMe);
        // Posts on the Me tab are found by the FeedInfoBean in their view tag, since they are not
        // rows of a ListView.
        app.waitUntil(() -> tagged("old one " + me.phone) != null, 5000);
        tagged("old one " + me.phone).performClick();
        app.follow(3000);
        app.waitUntil(() -> app.find(R.id.tvDelete).isShown(), 5000);
        app.click(R.id.tvDelete);
        app.waitUntil(() -> app.top() instanceof HomeActivity, 5000);
        // The new-post page must open, and with an empty text, even with the deleted post's bean
        // still in the slot.
        app.click(R.id.rlPostNow);
        assertTrue(app.fragment() instanceof EditPostFragment);
        assertEquals("", ((EditText) app.find(R.id.etPost)).getText().toString());
        app.pressBack();

        // Opening the circle tab once first is the case the class comment describes for the Me
        // tab.
        app.click(R.id.btnQuanzi);
        app.click(R.id.btnMe);
        app.click(R.id.rlPostNow);
        addCameraPhoto();
        app.type(R.id.etPost, "from me tab " + me.phone);
        // A failed photo upload, then a refused post: each is told and the page stays to send again.
        for (String refused : new String[]{"/upload", "/v3/post/create"}) {
            // The server fails any request on a refused path. The toast is reset so the first
            // round's toast cannot satisfy the second round's wait.
            App.server().refused.add(refused);
            ShadowToast.reset();
            app.press(R.id.tvSend);
            app.waitUntil(() -> App.str(R.string.create_failed).equals(App.toast()), 8000);
            // The path is removed before the next round, so only one step fails at a time and the
            // final send goes through.
            App.server().refused.remove(refused);
            // The progress dialog is closed and the page stays, ready to send again.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(app.fragment() instanceof EditPostFragment);
        }
        app.click(R.id.tvSend);
        app.waitUntil(() -> app.top() instanceof HomeActivity, 15000);
        // Lets the tab switch that follows the return finish before checking that the Me tab is
        // still shown.
        app.settle(300);
        assertTrue(app.fragment() instanceof MyFragment);
        assertTrue(app.describe(), app.find(R.id.rlPostNow).isShown());
        // The hidden newest list is read by its tag to check that it was refreshed behind the Me
        // tab.
        app.waitUntil(() -> ("from me tab " + me.phone).equals(first(listOf("TYPE_NEWEST"))), 5000);
        app.click(R.id.btnQuanzi);
        assertTrue(app.fragment() instanceof QuanziFragment);
        assertTrue(list().isShown());
    }

    // ---- the server's own HTTP API, as other registered users

    // ---- moving through the app

    /** From a new install's guide to the login page. */
    private void toLogin() {
        app.launch();
        ViewPager vp = (ViewPager) app.find(R.id.viewPager);
        // The guide's third page has the button that leaves the guide. The child with a click
        // listener is clicked, as pager children are not in page order.
        vp.setCurrentItem(2, false);
        app.settle(50);
        for (int i = 0; i < vp.getChildCount(); i++) {
            if (vp.getChildAt(i).hasOnClickListeners()) {
                vp.getChildAt(i).performClick();
                break;
            }
        }
        app.follow(3000);
    }

    private void login(User u) {
        toLogin();
        app.type(R.id.etUser, u.phone);
        app.type(R.id.etPassword, u.password);
        app.click(R.id.btnLogin);
        // A login succeeds once HomeActivity is on top.
        app.waitUntil(() -> app.top() instanceof HomeActivity, 5000);
    }

    /** The list of the visible page. */
    ListView list() {
        ListView found = null;
        // Every fragment is checked and the last one whose shown view contains a listView is kept;
        // null when none qualifies.
        for (Fragment f : ((BaseActivity) app.top()).getSupportFragmentManager().getFragments()) {
            if (f.isVisible() && f.getView() != null && f.getView().isShown() && f.getView().findViewById(R.id.listView) != null) {
                found = f.getView().findViewById(R.id.listView);
            }
        }
        return found;
    }

    static <T> List<T> adapterItems(ListView list, Class<T> type) {
        List<T> out = new ArrayList<>();
        // A null list gives an empty result. Adapter items of another type (such as header or
        // footer rows) are skipped, so the indices count only items of that type.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (type.isInstance(item)) out.add(type.cast(item));
        }
        return out;
    }

    /** The posts the visible list holds, in order. */
    List<FeedInfoBean> items() {
        return adapterItems(list(), FeedInfoBean.class);
    }

    List<CommentInfoBean> comments() {
        return adapterItems(list(), CommentInfoBean.class);
    }

    List<UserInfoBean> likers() {
        return adapterItems(list(), UserInfoBean.class);
    }

    /** The posts the circle tab's list of that type holds (shown or not). */
    List<FeedInfoBean> listOf(String tag) {
        // Found by tag rather than by visibility, so a hidden tab's list can be read too.
        Fragment f = ((BaseActivity) app.top()).getSupportFragmentManager().findFragmentByTag(tag);
        return adapterItems((ListView) f.getView().findViewById(R.id.listView), FeedInfoBean.class);
    }

    static String contents(List<FeedInfoBean> posts) {
        // Joins the texts with '|', for contains checks on part of a text.
        StringBuilder b = new StringBuilder();
        for (FeedInfoBean p : posts) b.append(p.getPost_content()).append('|');
        return b.toString();
    }

    /** The text of the first post, or "" for none. */
    static String first(List<FeedInfoBean> posts) {
        return posts.isEmpty() ? "" : posts.get(0).getPost_content();
    }

    static <T> T last(List<T> list) {
        // Throws on an empty list, so the callers wait until items exist before using it.
        return list.get(list.size() - 1);
    }

    /** The row showing the post with that text, scrolled into view. */
    View row(String content) {
        ListView lv = list();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object item = lv.getAdapter().getItem(i);
            if (item instanceof FeedInfoBean && content.equals(((FeedInfoBean) item).getPost_content())) {
                final int position = i;
                // Scrolls only when the row is off screen, then waits until it is laid out. Child
                // index is position minus the first visible position; for example, position 12
                // with 9 first visible gives child 3.
                if (position < lv.getFirstVisiblePosition() || position > lv.getLastVisiblePosition()) lv.setSelection(position);
                app.waitUntil(() -> position >= lv.getFirstVisiblePosition() && position <= lv.getLastVisiblePosition(), 2000);
                return lv.getChildAt(position - lv.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no post " + content + " on " + app.describe());
    }

    String rowText(String content, int id) {
        return ((TextView) row(content).findViewById(id)).getText().toString();
    }

    /** Opens the detail of the visible list's post with that text. */
    void open(String content) {
        app.waitUntil(() -> contents(items()).contains(content), 5000);
        View row = row(content);
        ListView lv = list();
        // The row's adapter position, which counts any header rows, is what the item click needs.
        int position = lv.getPositionForView(row);
        lv.performItemClick(row, position, lv.getItemIdAtPosition(position));
        app.follow(3000);
        assertTrue(app.fragment() instanceof QuanziDetailFragment);
        // The header (and its Delete, like and share controls) is bound once the detail arrives.
        app.waitUntil(() -> app.texts().contains(content), 5000);
    }

    /** The shown view that carries the post with that text as its tag, or null. */
    View tagged(String content) {
        List<View> all = new ArrayList<>();
        // The whole view tree is walked, because the tagged views may sit at any depth.
        collectViews(app.top().getWindow().getDecorView(), all);
        for (View v : all) {
            Object tag = v.getTag(R.id.tag);
            if (tag instanceof FeedInfoBean && content.equals(((FeedInfoBean) tag).getPost_content()) && v.isShown()) return v;
        }
        return null;
    }

    static void collectViews(View v, List<View> out) {
        // Depth first, parents before their children.
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectViews(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Types the text into the comment bar and presses the keyboard's send key. */
    void send(String text) {
        EditText et = (EditText) app.find(R.id.etComment);
        et.setText(text);
        // The keyboard's send action sends the comment; no send button is pressed.
        et.onEditorAction(EditorInfo.IME_ACTION_SEND);
        app.settle(50);
    }

    /** Scrolls the list a screen at a time (direction 1 down, -1 up) until done holds. */
    void scrollUntil(ListView list, int direction, java.util.function.BooleanSupplier done) {
        // At most 20 screens, then the condition must hold or the test fails with the screen
        // described.
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
            list.scrollListBy(direction * list.getHeight());
            app.settle(30);
        }
        assertTrue(app.describe(), done.getAsBoolean());
    }

    /** Pulls the list down from its top and lets go. */
    void pullDown(ListView list) {
        scrollUntil(list, -1, () -> list.getFirstVisiblePosition() == 0);
        // Starting at the top, the finger moves 40 px at a time from y 50 to y 450, a 400 px pull,
        // and is released there. step() then lets the refresh start.
        touch(list, MotionEvent.ACTION_DOWN, 5, 50);
        for (int i = 1; i <= 10; i++) touch(list, MotionEvent.ACTION_MOVE, 5, 50 + 40 * i);
        touch(list, MotionEvent.ACTION_UP, 5, 450);
        app.step();
    }

    /** Scrolls to the end of the list and pulls up there (by its left edge, off any button). */
    void pullUp(ListView list) {
        scrollUntil(list, 1, () -> list.getLastVisiblePosition() == list.getCount() - 1);
        // Starting 20 px above the bottom, the finger moves up 100 px in 20 px steps. x 5 keeps
        // the touch off buttons in the rows.
        float y = list.getHeight() - 20;
        touch(list, MotionEvent.ACTION_DOWN, 5, y);
        for (int i = 1; i <= 5; i++) touch(list, MotionEvent.ACTION_MOVE, 5, y - 20 * i);
        touch(list, MotionEvent.ACTION_UP, 5, y - 100);
        app.step();
    }

    /** The hot list's banner pager, or null. */
    ViewPager pager() {
        ListView lv = list();
        // The banner pager lives inside the list, so there is no pager while no list is shown.
        return lv == null ? null : (ViewPager) lv.findViewById(R.id.autoViewPager);
    }

    /** The banner pager's page that shows banner i. */
    View bannerPage(int i) {
        ViewPager pager = pager();
        for (int c = 0; c < pager.getChildCount(); c++) {
            // ViewPager's private infoForChild gives a child's page info, and its position field
            // is the page index.
            Object info = ReflectionHelpers.callInstanceMethod(ViewPager.class, pager, "infoForChild",
                    ReflectionHelpers.ClassParameter.from(View.class, pager.getChildAt(c)));
            if (info != null && (int) ReflectionHelpers.getField(info, "position") == i) return pager.getChildAt(c);
        }
        throw new AssertionError("banner " + i + " not shown");
    }

    /** What the share stand-in was last asked to share. */
    static String lastShare() {
        // The share popup's actions write to the OnekeyShare log tag; the last message is the
        // latest share, or "" if none.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("OnekeyShare");
        return logs.isEmpty() ? "" : last(logs).msg;
    }

    // ---- photos: the album, the camera and the new-post grid

    static void cameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        // One back camera with orientation 90, as index 0.
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
    }

    /** The phone's album: n photos p0..p(n-1) in DCIM/Camera, as MediaStore lists them. */
    static List<File> album(int n) throws Exception {
        // Files go to the app's external files folder under DCIM/Camera. Each gets a colour that
        // changes with i, stepping by 0x110.
        File dcim = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM/Camera");
        dcim.mkdirs();
        List<String[]> rows = new ArrayList<>();
        List<File> files = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            File f = new File(dcim, "p" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(App.jpeg(80, 60, 0xFF3366AA + i * 0x110));
            }
            rows.add(new String[]{f.getAbsolutePath(), "Camera", "image/jpeg"});
            files.add(f);
        }
        // All rows are registered as one media store cursor, which the provider rewinds before
        // every query.
        App.mediaStore(rows.toArray(new String[0][]));
        return files;
    }

    GridView grid() {
        return (GridView) app.find(R.id.dragGridView);
    }

    /** The names of the photos the new-post grid shows, in order. */
    List<String> gridFiles() {
        List<String> out = new ArrayList<>();
        List<File> files = ((DragPhotoAdapter) grid().getAdapter()).getDatas();
        // Gives an empty list when the adapter holds no file list yet.
        if (files != null) for (File f : files) out.add(f.getName());
        return out;
    }

    void tapCell(GridView g, int position) {
        // Settling first lets the grid lay out, so the child index computed from the first visible
        // position is current.
        app.settle(50);
        g.performItemClick(g.getChildAt(position - g.getFirstVisiblePosition()), position, position);
        app.settle(50);
    }

    /** On the new-post page: the add cell, the camera, a shot; back on the new-post page. */
    void addCameraPhoto() {
        // With fewer than nine photos the last cell is the add cell. The popup's first button
        // opens the camera, startPreview brings up its surface, and PhotoCamera delivers the shot.
        tapCell(grid(), grid().getAdapter().getCount() - 1);
        popup().getContentView().findViewById(R.id.btnMoreFirst).performClick();
        app.follow(3000);
        app.startPreview();
        app.click(R.id.ivTakePhoto);
        app.waitUntil(() -> app.fragment() instanceof EditPostFragment, 3000);
    }
}
