/*
 * Runs the app's car pages under Robolectric, from a fresh launch and sign-in, through love cars,
 * cars for sale, dream cars and the camera and album photo pickers, and checks both the screens
 * and what the server replacement stored. Before each test, setUpDevice registers a back and a
 * front camera with Robolectric's camera shadow and writes six image files with matching media
 * store rows. Each test registers its own users and creates their cars with direct server calls
 * (loveCar, publish, call). It then signs in through loginHome and walks the pages with the Phone
 * helpers (tap, on, until, popup, wheel, clickRow, longPress). Server reads (loveCars, saleCars,
 * dreamNames) confirm what the forms sent.
 */
package com.privimex.pbibi;

import static com.privimex.pbibi.Api.*;
import static com.privimex.pbibi.App.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.privimex.pbibi.activitys.HomeActivity;
import com.privimex.pbibi.adapters.DragPhotoAdapter;
import com.privimex.pbibi.adapters.MySaleCarAdapter;
import com.privimex.pbibi.adapters.UploadCarPhotoAdapter;
import com.privimex.pbibi.fragments.CameraFragment;
import com.privimex.pbibi.fragments.CutPhotoFragment;
import com.privimex.pbibi.fragments.EditPostFragment;
import com.privimex.pbibi.fragments.EditUserProfileFragment;
import com.privimex.pbibi.fragments.HomeFragment;
import com.privimex.pbibi.fragments.LoginFragment;
import com.privimex.pbibi.fragments.MyDreamCarFragment;
import com.privimex.pbibi.fragments.MyFragment;
import com.privimex.pbibi.fragments.MyLoveCarFragment;
import com.privimex.pbibi.fragments.MySaleCarFragment;
import com.privimex.pbibi.fragments.OtherUserFragment;
import com.privimex.pbibi.fragments.PostMyLoveCarFragment;
import com.privimex.pbibi.fragments.PostSaleCarFragment;
import com.privimex.pbibi.fragments.PreviewFragment;
import com.privimex.pbibi.fragments.SameCarInfoFragment;
import com.privimex.pbibi.fragments.SelectAlbumPhotoFragment;
import com.privimex.pbibi.fragments.SelectCarBrandFragment;
import com.privimex.pbibi.fragments.SelectCarColorFragment;
import com.privimex.pbibi.fragments.SelectCarModelFragment;
import com.privimex.pbibi.fragments.UploadCarPhotoFragment;
import com.privimex.pbibi.hardwrare.CameraInstance;
import com.utils.FileUtil;
import com.utils.PreferencesWrapper;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Issue 12, my cars: love cars, cars for sale, dream cars, and the car forms with their photos
 * from the camera (Robolectric's camera handing over a test photo) and the album (media store
 * rows over image files), run from a sign-in against the server's replacement.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = App.PhotoCamera.class)
public class MyCarsJobsTest {

    /**
     * The label the model field shows after picking brand row 2, series row 1 and model row 1; the
     * server stores that same pick as model id 211.
     */
    private static final String BMW_320 = "2016款 320Li 时尚型";

    /**
     * Runs before every test, so each test starts with the same two cameras, the same camera
     * features and the same six album rows.
     */
    @Before
    public void setUpDevice() throws Exception {
        // Empties the shadow's camera list first, so ids 0 and 1 are exactly the two cameras added
        // below; the camera test expects id 0 to open first and id 1 after a switch.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Id 0 is the back camera, set to 90 degrees; id 1 is the front one, set to 270.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // The camera test expects the flash and switch buttons to be shown, and both features are
        // declared on the package manager here.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // The album: two photos in DCIM/Camera, one photo and a GIF in Pictures/Album, two photos in
        // Pictures/Trip (2). (The album page took the DCIM folder's path when it was loaded, in an
        // earlier test's storage.)
        File storage = new File((String) ReflectionHelpers.getStaticField(SelectAlbumPhotoFragment.class, "DCIM_PATH")).getParentFile();
        // The three folders must exist before any file can be written into them.
        new File(storage, "DCIM/Camera").mkdirs();
        new File(storage, "Pictures/Album").mkdirs();
        new File(storage, "Pictures/Trip (2)").mkdirs();
        // One media store row per file: its absolute path, its folder name and its MIME type.
        List<String[]> rows = new ArrayList<>();
        // Each pair is a path under storage and the folder name the album should list it under.
        // Camera receives c1 and c2, Album receives a1 and the GIF, and Trip (2) receives t1 and
        // t2.
        String[][] photos = {{"DCIM/Camera/c1.jpg", "Camera"}, {"Pictures/Album/a1.jpg", "Album"},
                {"DCIM/Camera/c2.jpg", "Camera"}, {"Pictures/Album/a2.gif", "Album"},
                {"Pictures/Trip (2)/t1.jpg", "Trip (2)"}, {"Pictures/Trip (2)/t2.jpg", "Trip (2)"}};
        // Every file, the GIF included, gets the same 800x600 one-colour JPEG bytes; only its
        // row's MIME type marks the GIF apart.
        for (String[] p : photos) {
            File f = new File(storage, p[0]);
            // Try-with-resources closes the stream before the row is recorded, so the file is
            // complete when the album reads it.
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(App.jpeg(800, 600, 0xFF3366AA));
            }
            // The MIME type is chosen by extension alone: .gif gives image/gif and everything else
            // image/jpeg.
            rows.add(new String[]{f.getAbsolutePath(), p[1], p[0].endsWith(".gif") ? "image/gif" : "image/jpeg"});
        }
        // Hands all six rows to App.mediaStore at once, in the order listed above.
        App.mediaStore(rows.toArray(new String[0][]));
    }

    // ---- job 1: love cars

    /** Adds a love car: photos from the camera and the album, model, plate, VIN and engine, each check's toast in order. */
    @Test
    public void loveCarAddedWithPhotosFromCameraAndAlbum() throws Exception {
        // A freshly registered user has no love cars, which is why the page is expected to show
        // its empty view.
        User me = register("J12 Adder");
        Phone app = loginHome(me);
        myPage(app);
        app.tap(R.id.rlMyLoveCar);
        app.on(MyLoveCarFragment.class);
        // The list loads asynchronously, so the test polls until the empty view is shown rather
        // than checking at once.
        app.until(() -> app.find(R.id.rlNoData).isShown());
        assertEquals(App.str(R.string.my_love_car), text(app, R.id.tvTitle));
        app.tap(R.id.tvAdd);
        app.on(PostMyLoveCarFragment.class);

        // Each tap on post stops at the first check that fails. Filling one field per step
        // therefore brings the toasts out in the form's check order: photo, model, plate, VIN,
        // engine.
        app.tap(R.id.tvPostCar);
        assertEquals("请上传车辆照片！", App.toast());
        app.tap(R.id.rlClickToUpload);
        app.on(UploadCarPhotoFragment.class);
        // The upload page offers sixteen photo slots, all of them held in its adapter's data.
        assertEquals(16, slots(app).getDatas().size());
        // Row 0 carries the first two slots. Its ivTakePhoto1 view fills slot 0 from the camera,
        // and its iv2 view fills slot 1 from the album, as the file reads at data 0 and 1 below
        // show.
        slotRow(app, 0).findViewById(R.id.ivTakePhoto1).performClick();
        app.on(CameraFragment.class);
        shoot(app);
        app.on(UploadCarPhotoFragment.class);
        slotRow(app, 0).findViewById(R.id.iv2).performClick();
        app.on(SelectAlbumPhotoFragment.class);
        // Cell 0 of the camera folder, which the album opens on first.
        pickPhoto(app, 0);
        app.on(CutPhotoFragment.class);
        app.tap(R.id.tvOk);
        app.on(UploadCarPhotoFragment.class);
        File camera = slots(app).getDatas().get(0).file;
        File album = slots(app).getDatas().get(1).file;
        // Both slots hold a strip 7/20 as high as wide.
        assertEquals(0.35, ratio(camera), 0.01);
        // Height over width: 0.35 is 7/20, so an 800-wide strip would be 280 high; the tolerance
        // is 0.01.
        assertEquals(0.35, ratio(album), 0.01);
        // Saving returns to the form, which then shows the car icon for the saved photos.
        app.tap(R.id.tvSave);
        app.on(PostMyLoveCarFragment.class);
        assertTrue(app.find(R.id.ivCarIcon).isShown());

        app.tap(R.id.tvPostCar);
        assertEquals("请选择车型！", App.toast());
        // A refused model list comes on a pull down.
        App.server().refused.add("/car/model/series_id/");
        app.tap(R.id.rlSelectModel);
        app.on(SelectCarBrandFragment.class);
        selectSeries(app, 2, 1);
        app.on(SelectCarModelFragment.class);
        // The wait lets the refused request finish before the refusal is lifted, so the list's
        // first load really did fail.
        app.settle(1000);
        App.server().refused.clear();
        ListView models = (ListView) app.find(R.id.listView);
        // A downward drag of the list from y 20 to y 400, the pull that triggers the reload.
        HomeJobsTest.drag(models, 20, 400);
        app.until(() -> models.getAdapter() != null && models.getAdapter().getCount() > 1);
        // Row 1 is the first model under the list's header; the form then opens, and the model is
        // picked once more through the ordinary path.
        clickRow(app, models, 1);
        app.on(PostMyLoveCarFragment.class);
        selectModel(app, 2, 1, 1);
        app.on(PostMyLoveCarFragment.class);
        assertEquals(BMW_320, text(app, R.id.tvSelectModel));
        app.tap(R.id.tvPostCar);
        assertEquals("请输入车牌号！", App.toast());
        app.type(R.id.etCarBrand, "粤B12345");
        app.tap(R.id.tvPostCar);
        assertEquals("请输入VIN码或者驾驶证照片！", App.toast());
        app.type(R.id.etVin, "LSV12345678901234");
        app.tap(R.id.tvPostCar);
        assertEquals("请输入发动机号！", App.toast());
        app.type(R.id.etEngine, "E123456");
        app.tap(R.id.tvPostCar);

        // Posting with every field filled returns to the list, which shows the new car once its
        // series name appears.
        app.on(MyLoveCarFragment.class);
        app.until(() -> app.texts().contains("3系"));
        // A new car starts with zero likes.
        assertTrue(app.texts().containsAll(Arrays.asList("宝马", App.str(R.string.zan_, "0"))));
        JsonObject car = loveCars(me).get(0).getAsJsonObject();
        assertEquals("粤B12345", car.get("car_no").getAsString());
        assertEquals("LSV12345678901234", car.get("vin_no").getAsString());
        assertEquals("E123456", car.get("engine_no").getAsString());
        // Brand row 2, series row 1, model row 1 reach the server as model id 211.
        assertEquals(211, car.getAsJsonObject("model_info").get("model_id").getAsInt());
        JsonArray files = car.getAsJsonArray("files");
        // One file per filled slot: the camera photo as file_type 1, then the album photo as
        // file_type 2, in slot order.
        assertEquals(2, files.size());
        assertEquals(1, files.get(0).getAsJsonObject().get("file_type").getAsInt());
        assertEquals(2, files.get(1).getAsJsonObject().get("file_type").getAsInt());
    }

    /** Two love cars: the strip switches the shown car; long press edits it, then deletes both. */
    @Test
    public void loveCarsEditedAndDeletedFromTheLongPressMenu() throws Exception {
        User me = register("J12 Editor");
        // Extra name/value pairs are appended to the create form after the model, plate and photo
        // fields.
        loveCar(me, 111, "京A11111", "vin_no", "VIN111", "engine_no", "ENG111");
        loveCar(me, 221, "京A22222", "vin_no", "VIN222", "engine_no", "ENG222");
        Phone app = loginHome(me);
        myPage(app);
        app.tap(R.id.rlMyLoveCar);
        app.on(MyLoveCarFragment.class);
        ListView list = (ListView) app.find(R.id.listView);
        // The first car's series name shows once the list has loaded.
        app.until(() -> app.texts().contains("A4L"));
        RecyclerView strip = (RecyclerView) app.find(R.id.allCar);
        // The strip holds one item per love car; tapping item 1 switches the shown details to the
        // second car.
        assertEquals(2, strip.getAdapter().getItemCount());
        stripItem(app, strip, 1).performClick();
        app.settle(100);
        assertTrue(app.texts().containsAll(Arrays.asList("宝马", "X5")));

        // Position 1 is the first row under the list's header. On the love car menu, the second
        // button edits and the third deletes.
        longPress(app, list, 1);
        popup(app, R.id.btnMoreSecond);
        app.on(PostMyLoveCarFragment.class);
        // The form is filled from the car shown, the second one, with its stored model, plate, VIN
        // and engine.
        assertEquals("2016款 xDrive35i 领先型", text(app, R.id.tvSelectModel));
        assertEquals("京A22222", text(app, R.id.etCarBrand));
        assertEquals("VIN222", text(app, R.id.etVin));
        assertEquals("ENG222", text(app, R.id.etEngine));
        assertTrue(app.find(R.id.ivCarIcon).isShown());
        app.type(R.id.etCarBrand, "京A33333");
        app.tap(R.id.tvPostCar);
        app.on(MyLoveCarFragment.class);
        // loveCarsQuietly is used inside until because a BooleanSupplier cannot throw the checked
        // exception loveCars declares.
        app.until(() -> carNos(loveCarsQuietly(me)).contains("京A33333"));
        assertEquals(Arrays.asList("京A11111", "京A33333"), carNos(loveCars(me)));
        // The edit sent no new photo, and the car still has exactly its one stored file.
        assertEquals(1, loveCars(me).get(1).getAsJsonObject().getAsJsonArray("files").size());

        // Deletes both cars, one per pass; each pass long-presses row 1 again after the list has
        // reloaded.
        for (int i = 0; i < 2; i++) {
            longPress(app, (ListView) app.find(R.id.listView), 1);
            popup(app, R.id.btnMoreThird);
            // A final copy of the expected count, because the lambda can only capture effectively
            // final locals; it is 1 after the first pass and 0 after the second.
            final int left = 1 - i;
            app.until(() -> loveCarsQuietly(me).size() == left);
        }
        // With no cars left, the page goes back to its empty view with the add button.
        app.until(() -> app.find(R.id.rlNoData).isShown());
        assertTrue(app.find(R.id.tvAdd).isShown());
    }

    /**
     * Another user's love car with its likes, reached through the owners of the same model; its
     * same-model cars; that user's cars for sale, and a chat with the owner.
     */
    @Test
    public void anotherUsersCarsWithLikesSameModelAndChat() throws Exception {
        User owner = register("J12 Owner");
        User fan = register("J12 Fan");
        User me = register("J12 Visitor");
        String ownersCar = loveCar(owner, 211, "沪A00001");
        // The fan likes the owner's car, which is the single like the owner's page shows later.
        call("v3/favoritecar/create", "session_id", fan.session, "car_id", ownersCar);
        // A used car for sale of model 211, whose id the same-model list must contain.
        String forSale = publish(owner, false, 211, 18.5f, "mileage", "3.2", "board_time", "2015-06-01");
        // The visitor owns the same model, 211, so the owner appears among the same-model owners.
        loveCar(me, 211, "沪A00002");
        Phone app = loginHome(me);
        myPage(app);
        app.tap(R.id.rlMyLoveCar);
        app.on(MyLoveCarFragment.class);
        app.until(() -> app.texts().contains("3系"));
        app.tap(R.id.tvSameModelCarUser);
        app.on(SameCarInfoFragment.class);
        ListView users = (ListView) app.find(R.id.listView);
        app.until(() -> app.texts().contains("J12 Owner"));
        // rowOf finds the owner's row by its text among the visible rows.
        clickRow(app, users, rowOf(users, "J12 Owner"));
        app.on(OtherUserFragment.class);

        // From another user's page the same love car page opens, titled for someone else's cars.
        app.tap(R.id.rlMyLoveCar);
        app.on(MyLoveCarFragment.class);
        app.until(() -> app.texts().contains("3系"));
        assertEquals(App.str(R.string.other_love_car), text(app, R.id.tvTitle));
        assertEquals(App.str(R.string.zan_, "1"), text(app, R.id.tvZanNum));
        assertEquals(1, ((RecyclerView) app.find(R.id.zanPersons)).getAdapter().getItemCount());
        app.tap(R.id.tvSameCarModel);
        app.on(SameCarInfoFragment.class);
        app.until(() -> ((ListView) app.find(R.id.listView)).getAdapter().getCount() > 1);
        assertEquals(App.str(R.string.same_car_model), text(app, R.id.tvTitle));
        ListView cars = (ListView) app.find(R.id.listView);
        List<String> ids = new ArrayList<>();
        // The same-model list mixes row kinds; only ResponCarListBean rows hold a car, so only
        // their ids are gathered.
        for (int i = 0; i < cars.getCount(); i++) {
            if (cars.getItemAtPosition(i) instanceof com.beans.ResponCarListBean) {
                ids.add(((com.beans.ResponCarListBean) cars.getItemAtPosition(i)).getCar_info().getCar_id());
            }
        }
        // The gathered ids serve as the failure message, so a miss shows what the list held.
        assertTrue(ids.toString(), ids.contains(forSale));
        app.back();
        app.on(MyLoveCarFragment.class);
        app.back();
        app.on(OtherUserFragment.class);

        app.tap(R.id.rlMySale);
        app.on(MySaleCarFragment.class);
        // The owner's sale list is loaded once its 18.5 price shows.
        app.until(() -> app.texts().contains(App.str(R.string._wan, "18.5")));
        app.tap(R.id.tvConnectCarUser);
        // Contacting the seller opens a conversation whose target id is the owner's user id and
        // whose title is the owner's name.
        Conversation chat = RongIM.getInstance().getConversationList().get(0);
        assertEquals(String.valueOf(owner.id), chat.getTargetId());
        assertEquals("J12 Owner", chat.getConversationTitle());
    }

    // ---- job 2: cars for sale

    /** A used car with every field of the form, then the list in its two layouts. */
    @Test
    public void usedCarPostedWithEveryField() throws Exception {
        User me = register("J12 Seller");
        Phone app = loginHome(me);
        myPage(app);
        app.tap(R.id.rlMySale);
        app.on(MySaleCarFragment.class);
        app.until(() -> app.find(R.id.rlNoData).isShown());
        assertEquals(App.str(R.string.my_sale_car), text(app, R.id.tvTitle));
        app.tap(R.id.tvAdd);
        // The add menu's second button opens the used car form and its first the new car form, as
        // the form titles show.
        popup(app, R.id.btnMoreSecond);
        app.on(PostSaleCarFragment.class);
        assertTrue(app.texts().contains("Sell a used car"));

        app.tap(R.id.tvPostCar);
        assertEquals("请上传车辆照片！", App.toast());
        carPhotoFromCamera(app);
        app.tap(R.id.tvPostCar);
        assertEquals("请选择车型！", App.toast());
        selectModel(app, 2, 1, 1);
        app.on(PostSaleCarFragment.class);
        app.tap(R.id.tvPostCar);
        assertEquals("请输入表显里程！", App.toast());
        app.type(R.id.etMileages, "3.5");
        app.tap(R.id.tvPostCar);
        assertEquals("请输入VIN码或者驾驶证照片！", App.toast());
        // The licence photo alone passes the VIN check.
        app.tap(R.id.rlUploadLicense);
        // On the licence menu the first button takes a camera photo and the second opens the
        // album.
        popup(app, R.id.btnMoreSecond);
        app.on(SelectAlbumPhotoFragment.class);
        // Cell 1 of the camera folder.
        pickPhoto(app, 1);
        app.on(CutPhotoFragment.class);
        app.tap(R.id.tvOk);
        app.on(PostSaleCarFragment.class);
        assertTrue(app.find(R.id.ivLicense).isShown());
        app.tap(R.id.tvPostCar);
        assertEquals("请输入发动机号！", App.toast());
        app.type(R.id.etEngine, "ENG-U1");
        app.tap(R.id.tvPostCar);
        assertEquals("请输入价格！", App.toast());
        app.type(R.id.etPrice, "12.8");
        app.tap(R.id.tvPostCar);
        assertEquals("请输入联系人！", App.toast());
        app.type(R.id.etCarUserName, "Mr Li");
        app.tap(R.id.tvPostCar);
        assertEquals("请输入看车地点！", App.toast());
        app.type(R.id.etSeeCarLocation, "Nanshan");

        // The date wheels count from the current year, so the expected dates are built from it.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        app.tap(R.id.rlFirstBroadTime);
        // Indexes 5, 2 and 4 come out as five years back, month 03 and day 05. Month and day
        // wheels start at 1, so index n gives n + 1.
        wheel(app, 5, 2, 4);
        assertEquals((year - 5) + "-03-05", text(app, R.id.tvFirstBroadTime));
        app.tap(R.id.rlSecureEnd);
        // On this wheel index 11 gives next year: 11, 0 and 9 become (year + 1)-01-10, as the
        // stored insurance date shows.
        wheel(app, 11, 0, 9);
        app.tap(R.id.rlYearlyInspectionEnd);
        // Index 12 gives two years ahead, and 11 and 30 give 12-31.
        wheel(app, 12, 11, 30);
        app.tap(R.id.rlTransferNum);
        // A one-wheel window: index 2 gives two transfers, stored as exchange_time 2.
        wheel(app, 2);
        assertEquals(App.str(R.string._time, "2"), text(app, R.id.tvTrandferNum));
        app.tap(R.id.rlIsIncludeTransferFee);
        // Index 1 answers yes, stored as is_transfer 1.
        wheel(app, 1);
        assertEquals(App.str(R.string.yes), text(app, R.id.tvIsIncludeTransferFee));
        // Usage and maintenance are tapped choices. The chosen one takes the dark colour and the
        // unchosen one the light colour; they are stored as car_status 2 and maintain 1.
        app.tap(R.id.tvStopUseing);
        app.tap(R.id.tvRegularMaintain);
        assertEquals(color(R.color.color_53_54_55), ((TextView) app.find(R.id.tvStopUseing)).getCurrentTextColor());
        assertEquals(color(R.color.color_239_239_239), ((TextView) app.find(R.id.tvUseingDaily)).getCurrentTextColor());
        assertEquals(color(R.color.color_53_54_55), ((TextView) app.find(R.id.tvRegularMaintain)).getCurrentTextColor());
        app.tap(R.id.rlCarColor);
        app.on(SelectCarColorFragment.class);
        GridView colours = (GridView) app.find(R.id.gridView);
        // One step lays out the grid so its child views exist.
        app.step();
        // Each swatch shows its own colour.
        assertEquals(color(R.color.car_color_1), swatch(colours, 0));
        assertEquals(color(R.color.car_color_2), swatch(colours, 1));
        // Swatch 4 reads Silver on the form and is stored as car_color 4.
        colours.performItemClick(colours.getChildAt(4), 4, 4);
        app.on(PostSaleCarFragment.class);
        assertEquals("Silver", text(app, R.id.tvCarColor));
        app.type(R.id.etCarUserSaid, "One owner");
        // The counter shows typed length over the 150-character limit: "One owner" is 9
        // characters.
        assertEquals("9/150", text(app, R.id.tvCharNum));
        // 160 characters are typed and the field keeps the first 150.
        app.type(R.id.etCarUserSaid, repeat('x', 160));
        assertEquals(150, text(app, R.id.etCarUserSaid).length());
        assertEquals("150/150", text(app, R.id.tvCharNum));
        // Typed again so the stored intro is the short text, not the 150 x's.
        app.type(R.id.etCarUserSaid, "One owner");
        app.tap(R.id.tvPostCar);

        app.on(MySaleCarFragment.class);
        app.until(() -> app.texts().contains(App.str(R.string._wan, "12.8")));
        JsonObject car = saleCars(me).get(0).getAsJsonObject().getAsJsonObject("car_info");
        // car_type 1 marks a used car; the new car test expects 0.
        assertEquals(1, car.get("car_type").getAsInt());
        assertEquals(211, car.getAsJsonObject("model_info").get("model_id").getAsInt());
        assertEquals(3.5f, car.get("mileage").getAsFloat(), 0.001);
        assertEquals("ENG-U1", car.get("engine_no").getAsString());
        // The album licence photo was uploaded and its file id stored, even though no VIN was
        // typed.
        assertFalse(car.get("vin_file").getAsString().isEmpty());
        assertEquals((year - 5) + "-03-05", car.get("board_time").getAsString());
        assertEquals((year + 1) + "-01-10", car.get("insurance_due_time").getAsString());
        assertEquals((year + 2) + "-12-31", car.get("check_expiration_time").getAsString());
        assertEquals(2, car.get("exchange_time").getAsInt());
        assertEquals(1, car.get("is_transfer").getAsInt());
        assertEquals(2, car.get("car_status").getAsInt());
        assertEquals(1, car.get("maintain").getAsInt());
        assertEquals(4, car.get("car_color").getAsInt());
        assertEquals("Mr Li", car.get("contact_name").getAsString());
        assertEquals("Nanshan", car.get("contact_address").getAsString());
        assertEquals("One owner", car.get("car_intro").getAsString());

        // Two layouts: one row with the strip and details, then one plain row per car.
        ListView list = (ListView) app.find(R.id.listView);
        assertTrue(app.find(R.id.allCar).isShown());
        app.tap(R.id.ivShowType);
        app.step();
        // Child 0 is the list's header, so child 1 is the first car's plain row.
        assertEquals(R.id.list_car_item_1, list.getChildAt(1).getId());
        // The plain row shows the first-registration date and mileage together in one text.
        assertTrue(texts(list.getChildAt(1)).contains(App.str(R.string.time_wan_kilo, (year - 5) + "-03-05", "3.5")));
        app.tap(R.id.ivShowType);
        app.step();
        assertTrue(app.find(R.id.allCar).isShown());
    }

    /** A new car: published, edited from the long-press menu, deleted. */
    @Test
    public void newCarPostedEditedAndDeleted() throws Exception {
        User me = register("J12 Dealer");
        Phone app = loginHome(me);
        myPage(app);
        app.tap(R.id.rlMySale);
        app.on(MySaleCarFragment.class);
        app.until(() -> app.find(R.id.rlNoData).isShown());
        app.tap(R.id.tvAdd);
        // The add menu's first button opens the new car form.
        popup(app, R.id.btnMoreFirst);
        app.on(PostSaleCarFragment.class);
        assertTrue(app.texts().contains("Sell a new car"));
        carPhotoFromCamera(app);
        selectModel(app, 1, 2, 1);
        app.on(PostSaleCarFragment.class);
        // The new car form skips the mileage, VIN and engine checks, so price is the first toast
        // after the model.
        app.tap(R.id.tvPostCar);
        assertEquals("请输入价格！", App.toast());
        app.type(R.id.etPrice, "40");
        // The contact name is filled before posting, so the next toast asks for the viewing place.
        app.type(R.id.etCarUserName, "Shop");
        app.tap(R.id.tvPostCar);
        assertEquals("请输入看车地点！", App.toast());
        app.type(R.id.etSeeCarLocation, "Futian");
        app.tap(R.id.tvPostCar);
        app.on(MySaleCarFragment.class);
        // The price typed as 40 is shown as 40.0.
        app.until(() -> app.texts().contains(App.str(R.string._wan, "40.0")));
        JsonObject car = saleCars(me).get(0).getAsJsonObject().getAsJsonObject("car_info");
        assertEquals(0, car.get("car_type").getAsInt());
        assertEquals(121, car.getAsJsonObject("model_info").get("model_id").getAsInt());

        ListView list = (ListView) app.find(R.id.listView);
        longPress(app, list, 1);
        // On the sale list menu the third button edits and the fourth deletes.
        popup(app, R.id.btnMoreThird);
        app.on(PostSaleCarFragment.class);
        assertTrue(app.texts().contains("Sell a new car"));
        // The edit form is filled from the stored car.
        assertEquals("40.0", text(app, R.id.etPrice));
        assertEquals("Futian", text(app, R.id.etSeeCarLocation));
        app.type(R.id.etPrice, "38.5");
        app.tap(R.id.tvPostCar);
        app.on(MySaleCarFragment.class);
        app.until(() -> app.texts().contains(App.str(R.string._wan, "38.5")));
        assertEquals(38.5f, saleCars(me).get(0).getAsJsonObject().getAsJsonObject("car_info").get("price").getAsFloat(), 0.001);

        longPress(app, (ListView) app.find(R.id.listView), 1);
        popup(app, R.id.btnMoreFourth);
        app.until(() -> app.find(R.id.rlNoData).isShown());
        assertEquals(0, saleCars(me).size());
        // With no cars left, the layout toggle is hidden too.
        assertFalse(app.find(R.id.ivShowType).isShown());
    }

    // ---- job 3: dream cars

    /** Dream cars: three added, one changed, then its same-style cars and users. */
    @Test
    public void dreamCarsAddedChangedAndMatched() throws Exception {
        User other = register("J12 Dreamer");
        // Another user's dream car of series 31 and a used car of model 311 in that series, which
        // the same-style list and same-style users page must find.
        call("v3/dreamCar/create", "session_id", other.session, "brand_id", "3", "series_id", "31");
        String benz = publish(other, false, 311, 25.5f, "mileage", "1", "board_time", "2016-01-01");
        User me = register("J12 Garage");
        Phone app = loginHome(me);
        myPage(app);
        app.tap(R.id.rlMyDreamCar);
        app.on(MyDreamCarFragment.class);
        app.until(() -> app.find(R.id.rlNoData).isShown());
        assertEquals(App.str(R.string.my_dream_car), text(app, R.id.tvTitle));
        app.tap(R.id.tvAdd);
        app.on(SelectCarBrandFragment.class);
        // With an expired session the brand page keeps its place and shows its toast; the same
        // pick then succeeds with the real session.
        refusedSeries(app, 1, 2);
        selectSeries(app, 1, 2);
        app.on(MyDreamCarFragment.class);
        app.until(() -> app.texts().contains("奥迪Q5"));
        app.tap(R.id.tvAddContinue);
        app.on(SelectCarBrandFragment.class);
        selectSeries(app, 2, 2);
        app.on(MyDreamCarFragment.class);
        app.until(() -> app.texts().contains("宝马X5"));
        // dreamNames joins each car's brand name and series name with no space, in the server's
        // order.
        assertEquals(Arrays.asList("奥迪Q5", "宝马X5"), dreamNames(me));
        // A third car is the last one the footer offers.
        View footer = app.find(R.id.tvAddContinue);
        app.tap(R.id.tvAddContinue);
        app.on(SelectCarBrandFragment.class);
        selectSeries(app, 5, 1);
        app.on(MyDreamCarFragment.class);
        app.until(() -> app.texts().contains("丰田凯美瑞"));
        assertEquals(View.GONE, footer.getVisibility());

        ListView list = (ListView) app.find(R.id.listView);
        // Tapping a row replaces that dream car: the first car's place now holds the new series,
        // and the other two keep their order.
        list.getChildAt(1).findViewById(R.id.swipeLayout).performClick();
        app.on(SelectCarBrandFragment.class);
        refusedSeries(app, 3, 1);
        selectSeries(app, 3, 1);
        app.on(MyDreamCarFragment.class);
        app.until(() -> app.texts().contains("奔驰C级"));
        assertEquals(Arrays.asList("奔驰C级", "宝马X5", "丰田凯美瑞"), dreamNames(me));

        ((ListView) app.find(R.id.listView)).getChildAt(1).findViewById(R.id.tvSameStyleCar).performClick();
        app.on(HomeFragment.class);
        ListView cars = (ListView) app.find(R.id.listView);
        app.until(() -> cars.getAdapter().getCount() > 1);
        // Position 0 is the list header; every car row after it must be of series 31.
        for (int i = 1; i < cars.getAdapter().getCount(); i++) {
            Object row = cars.getItemAtPosition(i);
            if (row instanceof com.beans.ResponCarListBean) {
                assertEquals(31, ((com.beans.ResponCarListBean) row).getCar_info().getSeries_info().getSeries_id());
            }
        }
        // rowOfCar answers -1 when the car is absent, and position 0 is the header, so a match is
        // above 0.
        assertTrue(rowOfCar(cars, benz) > 0);
        app.back();
        app.on(MyDreamCarFragment.class);

        ((ListView) app.find(R.id.listView)).getChildAt(1).findViewById(R.id.tvSameStyleUser).performClick();
        app.on(SameCarInfoFragment.class);
        app.until(() -> app.texts().contains("J12 Dreamer"));
        assertEquals(App.str(R.string.same_model_car_user), text(app, R.id.tvTitle));
        // Made again from its saved state (a rotation), the page still lists them.
        app.recreate();
        app.until(() -> app.texts().contains("J12 Dreamer"));
    }

    /** A dream car row swiped left opens on its actions, and stays open when its actions are dragged a little. */
    @Test
    public void dreamCarRowSwipesOpenOnItsActions() throws Exception {
        User me = register("J12 Swiper");
        // One dream car, so the page shows exactly one swipe row.
        call("v3/dreamCar/create", "session_id", me.session, "brand_id", "3", "series_id", "31");
        Phone app = loginHome(me);
        myPage(app);
        app.tap(R.id.rlMyDreamCar);
        app.on(MyDreamCarFragment.class);
        app.until(() -> app.find(R.id.swipeLayout) != null);
        // A step lays the row out, so its width is known before the drag.
        app.step();
        ViewGroup row = (ViewGroup) app.find(R.id.swipeLayout);
        View content = row.getChildAt(0);
        View actions = row.getChildAt(1);
        // Drags from 20 px inside the right edge to 20 px from the left. Fully open means the
        // content has moved left by the actions' width.
        slowDrag(row, row.getWidth() - 20, 20);
        assertTrue(actions.isShown());
        assertEquals(-actions.getWidth(), content.getLeft());
        // A short drag 30 px to the right leaves the row fully open.
        slowDrag(row, row.getWidth() - 40, row.getWidth() - 10);
        assertEquals(-actions.getWidth(), content.getLeft());
    }

    // ---- job 4: camera

    /** A photo for each cut type, cropped to its frame; the flash and the camera switch. */
    @Test
    public void cameraCropsEachCutTypeWithFlashAndSwitch() throws Exception {
        User me = register("J12 Shooter");
        Phone app = loginHome(me);
        myPage(app);
        // Cut type 0, the avatar: a centred square 4/5 of the width.
        app.tap(R.id.ivAvater);
        app.on(EditUserProfileFragment.class);
        app.tap(R.id.llCamera);
        popup(app, R.id.btnMoreFirst);
        app.on(CameraFragment.class);
        // The back camera opens first.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, CameraInstance.getInstance().getCameraSelection());
        assertTrue(app.find(R.id.ivFlashlight).isShown());
        assertTrue(app.find(R.id.ivSwitchCamera).isShown());
        app.startPreview();
        Camera camera = CameraInstance.getInstance().getCamera();
        // Flash modes are declared on the opened camera's parameters before the flash button is
        // tapped.
        shadowOf(camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON);
        app.tap(R.id.ivFlashlight);
        // One tap turns the flash on both in CameraInstance and on the camera; the icon shows the
        // on image, and a second tap shows the off image.
        assertEquals(Camera.Parameters.FLASH_MODE_ON, CameraInstance.getInstance().getFlashType());
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());
        assertTrue(shows((ImageView) app.find(R.id.ivFlashlight), R.drawable.camera_flashlight_on));
        app.tap(R.id.ivFlashlight);
        assertTrue(shows((ImageView) app.find(R.id.ivFlashlight), R.drawable.camera_flashlight_off));
        app.tap(R.id.ivSwitchCamera);
        app.startPreview();
        // After a switch the front camera, id 1, is opened, and it offers no flash button.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertFalse(app.find(R.id.ivFlashlight).isShown());
        app.tap(R.id.ivSwitchCamera);
        app.startPreview();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(app.find(R.id.ivFlashlight).isShown());
        app.tap(R.id.ivTakePhoto);
        app.on(EditUserProfileFragment.class);
        // The 640x480 photo stands upright as 480x640.
        assertEquals(Arrays.asList(384, 384), size(newestPhoto()));
        app.back();
        app.on(MyFragment.class);

        // Cut type 2, a post's photo: a full-width square.
        app.tap(R.id.rlPostNow);
        app.on(EditPostFragment.class);
        GridView grid = (GridView) app.find(R.id.dragGridView);
        app.step();
        // Cell 0 of the post's photo grid is the add cell that opens the photo menu.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        popup(app, R.id.btnMoreFirst);
        app.on(CameraFragment.class);
        shoot(app);
        app.on(EditPostFragment.class);
        // A full-width square of the upright photo: 480x480.
        assertEquals(Arrays.asList(480, 480), size(newestPhoto()));
        assertEquals(1, ((DragPhotoAdapter) grid.getAdapter()).getDatas().size());
        app.back();
        app.on(MyFragment.class);

        // Cut type 3, the driving licence: a full-width strip 1/5 as high as wide.
        app.tap(R.id.rlMySale);
        app.on(MySaleCarFragment.class);
        app.until(() -> app.find(R.id.rlNoData).isShown());
        app.tap(R.id.tvAdd);
        popup(app, R.id.btnMoreSecond);
        app.on(PostSaleCarFragment.class);
        app.tap(R.id.rlUploadLicense);
        popup(app, R.id.btnMoreFirst);
        app.on(CameraFragment.class);
        shoot(app);
        app.on(PostSaleCarFragment.class);
        // A strip 1/5 as high as the 480 width: 480 / 5 = 96.
        assertEquals(Arrays.asList(480, 96), size(newestPhoto()));
        assertTrue(app.find(R.id.ivLicense).isShown());
    }

    // ---- job 5: album

    /** The album's folders from the media store; one pick cropped for the avatar; several picks with a preview for a post. */
    @Test
    public void albumFoldersSinglePickAndMultiPickWithPreview() throws Exception {
        User me = register("J12 Album");
        Phone app = loginHome(me);
        myPage(app);
        app.tap(R.id.ivAvater);
        app.on(EditUserProfileFragment.class);
        app.tap(R.id.llCamera);
        popup(app, R.id.btnMoreSecond);
        app.on(SelectAlbumPhotoFragment.class);
        // The camera folder opens first; the GIF is left out.
        assertEquals("Camera", text(app, R.id.tvAlbum));
        assertEquals(2, ((GridView) app.find(R.id.gridView)).getAdapter().getCount());
        // The next button is hidden when a single photo is being picked for the avatar.
        assertFalse(app.find(R.id.tvNext).isShown());
        app.tap(R.id.llAlbum);
        ListView folders = (ListView) app.find(R.id.list);
        assertTrue(folders.isShown());
        app.step();
        // Three folders are listed, and the first two rows are Album and Camera in that order; the
        // third is Trip (2).
        assertEquals(Arrays.asList("Album", "Camera"), Arrays.asList(texts(folders.getChildAt(0)).get(0), texts(folders.getChildAt(1)).get(0)));
        assertEquals(3, folders.getAdapter().getCount());
        // Choosing Album shows its one photo and closes the folder list.
        folders.performItemClick(folders.getChildAt(0), 0, 0);
        app.step();
        assertEquals("Album", text(app, R.id.tvAlbum));
        assertEquals(1, ((GridView) app.find(R.id.gridView)).getAdapter().getCount());
        assertFalse(folders.isShown());
        pickPhoto(app, 0);
        app.on(CutPhotoFragment.class);
        app.tap(R.id.tvOk);
        app.on(EditUserProfileFragment.class);
        List<Integer> avatar = size(newestPhoto());
        // Width equals height, the avatar's square.
        assertEquals(avatar.get(0), avatar.get(1));
        app.back();
        app.on(MyFragment.class);

        app.tap(R.id.rlPostNow);
        app.on(EditPostFragment.class);
        GridView grid = (GridView) app.find(R.id.dragGridView);
        app.step();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        popup(app, R.id.btnMoreSecond);
        app.on(SelectAlbumPhotoFragment.class);
        // For a post the album picks several: the next button counts picks from 0, and preview
        // stays hidden until there is a pick.
        assertEquals(App.str(R.string.next_, "0"), text(app, R.id.tvNext));
        assertFalse(app.find(R.id.tvPreview).isShown());
        GridView photos = (GridView) app.find(R.id.gridView);
        app.step();
        // Cell 1 is picked before cell 0, yet the post below receives c1.jpg then c2.jpg.
        photos.performItemClick(photos.getChildAt(1), 1, 1);
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        app.step();
        assertEquals(App.str(R.string.next_, "2"), text(app, R.id.tvNext));
        app.tap(R.id.tvPreview);
        app.on(PreviewFragment.class);
        // The preview opens on the first of the two picks.
        assertEquals("1/2", text(app, R.id.tvTitle));
        app.back();
        app.on(SelectAlbumPhotoFragment.class);
        app.tap(R.id.tvNext);
        app.on(EditPostFragment.class);
        List<File> picked = ((DragPhotoAdapter) grid.getAdapter()).getDatas();
        assertEquals(Arrays.asList("c1.jpg", "c2.jpg"), Arrays.asList(picked.get(0).getName(), picked.get(1).getName()));

        // A pick from another folder is still picked when the album opens again.
        app.step();
        // With two photos in the grid, cell 2 is the add cell.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        popup(app, R.id.btnMoreSecond);
        app.on(SelectAlbumPhotoFragment.class);
        app.tap(R.id.llAlbum);
        app.step();
        ((ListView) app.find(R.id.list)).performItemClick(((ListView) app.find(R.id.list)).getChildAt(0), 0, 0);
        // The Album folder's only photo.
        pickPhoto(app, 0);
        app.tap(R.id.tvNext);
        app.on(EditPostFragment.class);
        app.step();
        // Cell 3 is the add cell now; opening the album again counts all three picks.
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        popup(app, R.id.btnMoreSecond);
        app.on(SelectAlbumPhotoFragment.class);
        assertEquals(App.str(R.string.next_, "3"), text(app, R.id.tvNext));
        app.tap(R.id.tvNext);
        app.on(EditPostFragment.class);
        assertEquals(3, ((DragPhotoAdapter) grid.getAdapter()).getDatas().size());
    }

    // ---- faults the jobs rest on

    /**
     * Editing a car that has a stored licence (VIN) photo but no new one: the form saves and
     * closes, for a car for sale and a love car; the used car's dates come back into the form.
     */
    @Test
    public void editingACarWithAStoredLicencePhotoSavesIt() throws Exception {
        User me = register("J12 Licence");
        // One uploaded licence photo, stored as vin_file on both a car for sale and a love car.
        String licence = uploadJpeg(me, 0xFF993333);
        publish(me, false, 511, 9.9f, "mileage", "6", "board_time", "2012-02-02", "vin_file", licence,
                "insurance_due_time", "2027-03-01", "check_expiration_time", "2027-04-01", "engine_no", "E9", "car_color", "4",
                "contact_name", "Mr Wu", "contact_address", "Xihu");
        loveCar(me, 411, "浙A55555", "vin_file", licence, "engine_no", "E5");
        Phone app = loginHome(me);
        myPage(app);
        app.tap(R.id.rlMySale);
        app.on(MySaleCarFragment.class);
        app.until(() -> app.texts().contains(App.str(R.string._wan, "9.9")));
        longPress(app, (ListView) app.find(R.id.listView), 1);
        popup(app, R.id.btnMoreThird);
        app.on(PostSaleCarFragment.class);
        // The stored dates and colour are filled back into the edit form.
        assertEquals("2027-03-01", text(app, R.id.tvSecureEnd));
        assertEquals("2027-04-01", text(app, R.id.tvYearlyInspectionEnd));
        assertEquals("Silver", text(app, R.id.tvCarColor));
        app.type(R.id.etPrice, "9.5");
        app.tap(R.id.tvPostCar);
        // Saving can include upload work, so the wait is raised to 8 seconds.
        app.until(() -> app.fragment() instanceof MySaleCarFragment, 8000);
        JsonObject car = saleCars(me).get(0).getAsJsonObject().getAsJsonObject("car_info");
        assertEquals(9.5f, car.get("price").getAsFloat(), 0.001);
        assertEquals("2027-03-01", car.get("insurance_due_time").getAsString());
        assertEquals("2027-04-01", car.get("check_expiration_time").getAsString());
        // The stored licence file id survives the edit.
        assertFalse(car.get("vin_file").getAsString().isEmpty());
        app.back();
        app.on(MyFragment.class);

        app.tap(R.id.rlMyLoveCar);
        app.on(MyLoveCarFragment.class);
        app.until(() -> app.texts().contains("高尔夫"));
        longPress(app, (ListView) app.find(R.id.listView), 1);
        popup(app, R.id.btnMoreSecond);
        app.on(PostMyLoveCarFragment.class);
        app.type(R.id.etCarBrand, "浙A66666");
        app.tap(R.id.tvPostCar);
        app.until(() -> app.fragment() instanceof MyLoveCarFragment, 8000);
        // Only the plate changed, and the single love car now carries the new plate.
        assertEquals(Arrays.asList("浙A66666"), carNos(loveCars(me)));
    }

    /**
     * Edit opens the form of the car's kind by its car_type: a used car given mileage 0 gets the
     * used-car form; a new car's colour comes back into its form and stays on saving.
     */
    @Test
    public void editOpensTheFormOfTheCarsKindWithItsColour() throws Exception {
        User me = register("J12 Kinds");
        // The new car is published first and the used car second, so the used one is newest.
        publish(me, true, 421, 30f, "car_color", "4", "contact_name", "Shop", "contact_address", "Luohu");
        // Mileage 0 is given to a used car, and the form it opens must still be the used car form.
        publish(me, false, 421, 20f, "mileage", "0", "board_time", "2016-05-05", "engine_no", "E0", "vin_no", "V0");
        Phone app = loginHome(me);
        myPage(app);
        app.tap(R.id.rlMySale);
        app.on(MySaleCarFragment.class);
        app.until(() -> app.texts().contains("帕萨特"));
        // Newest first: the used car, then the new one.
        longPress(app, (ListView) app.find(R.id.listView), 1);
        popup(app, R.id.btnMoreThird);
        app.on(PostSaleCarFragment.class);
        assertTrue(app.texts().contains("Sell a used car"));
        assertEquals("2016-05-05", text(app, R.id.tvFirstBroadTime));
        app.back();
        app.on(MySaleCarFragment.class);

        // The plain layout gives each car its own row, so position 2 is the second car, the new
        // one.
        app.tap(R.id.ivShowType);
        app.step();
        longPress(app, (ListView) app.find(R.id.listView), 2);
        popup(app, R.id.btnMoreThird);
        app.on(PostSaleCarFragment.class);
        assertTrue(app.texts().contains("Sell a new car"));
        assertEquals("Silver", text(app, R.id.tvCarColor));
        app.type(R.id.etPrice, "29");
        app.tap(R.id.tvPostCar);
        app.until(() -> app.fragment() instanceof MySaleCarFragment, 8000);
        // Index 1 in the server's list is the new car, the older of the two.
        JsonObject newCar = saleCars(me).get(1).getAsJsonObject().getAsJsonObject("car_info");
        assertEquals(29f, newCar.get("price").getAsFloat(), 0.001);
        // The colour came back into the form and was sent again, so car_color stays 4.
        assertEquals(4, newCar.get("car_color").getAsInt());
    }

    /** The layout toggle's icon tells the layout shown, from the first load on. */
    @Test
    public void saleListToggleIconFollowsTheLayout() throws Exception {
        User me = register("J12 Toggle");
        publish(me, false, 111, 15f, "mileage", "2", "board_time", "2014-04-04");
        Phone app = loginHome(me);
        myPage(app);
        app.tap(R.id.rlMySale);
        app.on(MySaleCarFragment.class);
        app.until(() -> app.texts().contains(App.str(R.string._wan, "15.0")));
        // The list wraps its adapter in a HeaderViewListAdapter for its header, so the sale
        // adapter is unwrapped to read its layout.
        MySaleCarAdapter adapter = (MySaleCarAdapter) ((android.widget.HeaderViewListAdapter) ((ListView) app.find(R.id.listView)).getAdapter()).getWrappedAdapter();
        ImageView icon = (ImageView) app.find(R.id.ivShowType);
        assertEquals(MySaleCarAdapter.CAR_ITEM_SHOW_TYPE.TYPE_DETAIL, adapter.getType());
        // The detail layout is shown first, with the big_list icon; after one tap it is the plain
        // layout, with big_list_t.
        assertTrue(shows(icon, R.drawable.big_list));
        app.tap(R.id.ivShowType);
        assertEquals(MySaleCarAdapter.CAR_ITEM_SHOW_TYPE.TYPE_NORMAL, adapter.getType());
        assertTrue(shows(icon, R.drawable.big_list_t));
    }

    /**
     * Two new photos on each form, the first gone from storage by the time it is sent, so its
     * upload fails with no reply while the second one's succeeds: the dialog closes with a
     * message, and no car is sent without that photo.
     */
    @Test
    public void aFailedPhotoUploadSendsNoCar() throws Exception {
        User me = register("J12 Lost Photo");
        Phone app = loginHome(me);
        myPage(app);
        app.tap(R.id.rlMyLoveCar);
        app.on(MyLoveCarFragment.class);
        app.until(() -> app.find(R.id.rlNoData).isShown());
        app.tap(R.id.tvAdd);
        app.on(PostMyLoveCarFragment.class);
        // The returned file is slot 0's camera photo; it is deleted only after the form is filled,
        // just before posting.
        File gone = twoPhotos(app);
        app.on(PostMyLoveCarFragment.class);
        selectModel(app, 2, 1, 1);
        app.on(PostMyLoveCarFragment.class);
        app.type(R.id.etCarBrand, "粤B12345");
        app.type(R.id.etVin, "LSV12345678901234");
        app.type(R.id.etEngine, "E123456");
        assertTrue(gone.delete());
        app.tap(R.id.tvPostCar);
        // The latest dialog is the one the post opened; the test waits for it to close.
        app.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 8000);
        assertEquals(App.str(R.string.create_failed), App.toast());
        // The wait lets any late request land before checking that nothing was stored.
        app.settle(1500);
        assertEquals(0, loveCars(me).size());
        // Two backs lead to the Me page, where the sale form starts.
        app.back();
        app.on(MyLoveCarFragment.class);
        app.back();
        app.on(MyFragment.class);

        app.tap(R.id.rlMySale);
        app.on(MySaleCarFragment.class);
        app.until(() -> app.find(R.id.rlNoData).isShown());
        app.tap(R.id.tvAdd);
        popup(app, R.id.btnMoreFirst);
        app.on(PostSaleCarFragment.class);
        gone = twoPhotos(app);
        app.on(PostSaleCarFragment.class);
        selectModel(app, 1, 2, 1);
        app.on(PostSaleCarFragment.class);
        app.type(R.id.etPrice, "40");
        app.type(R.id.etCarUserName, "Shop");
        app.type(R.id.etSeeCarLocation, "Futian");
        assertTrue(gone.delete());
        app.tap(R.id.tvPostCar);
        app.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 8000);
        assertEquals(App.str(R.string.create_failed), App.toast());
        app.settle(1500);
        assertEquals(0, saleCars(me).size());
    }

    /** Slot 1 from the camera and slot 2 from the album, saved back to the form; answers slot 1's file. */
    static File twoPhotos(Phone app) {
        app.tap(R.id.rlClickToUpload);
        app.on(UploadCarPhotoFragment.class);
        slotRow(app, 0).findViewById(R.id.ivTakePhoto1).performClick();
        app.on(CameraFragment.class);
        shoot(app);
        app.on(UploadCarPhotoFragment.class);
        slotRow(app, 0).findViewById(R.id.iv2).performClick();
        app.on(SelectAlbumPhotoFragment.class);
        pickPhoto(app, 0);
        app.on(CutPhotoFragment.class);
        app.tap(R.id.tvOk);
        app.on(UploadCarPhotoFragment.class);
        // Slot 0's file is read while the upload page is still shown; saving leaves it.
        File first = slots(app).getDatas().get(0).file;
        app.tap(R.id.tvSave);
        return first;
    }

    /** A list loaded past its first page, then a car edited: it reloads from its first page, not only the last page's car. */
    @Test
    public void saleListReloadsFromItsFirstPageAfterAnEdit() throws Exception {
        User me = register("J12 Pages");
        // Eleven new cars priced 30 to 40, one more than a page of ten.
        for (int i = 0; i < 11; i++) {
            publish(me, true, 121, 30f + i, "contact_name", "Shop", "contact_address", "Luohu");
        }
        Phone app = loginHome(me);
        myPage(app);
        app.tap(R.id.rlMySale);
        app.on(MySaleCarFragment.class);
        ListView list = (ListView) app.find(R.id.listView);
        MySaleCarAdapter adapter = (MySaleCarAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The first page holds ten cars.
        app.until(() -> adapter.getDatas() != null && adapter.getDatas().size() == 10);
        ((MySaleCarFragment) app.fragment()).onLoadMore();
        app.until(() -> adapter.getDatas().size() == 11);
        // Row 1 is the newest car, the one the edit changes.
        longPress(app, list, 1);
        popup(app, R.id.btnMoreThird);
        app.on(PostSaleCarFragment.class);
        app.type(R.id.etPrice, "29");
        app.tap(R.id.tvPostCar);
        app.on(MySaleCarFragment.class);
        // The edited car's new price shows at the top once the list has reloaded.
        app.until(() -> adapter.getDatas().get(0).getCar_info().getPrice() == 29f, 8000);
        // Ten rows: the reload brought page one alone. The list has neither grown past eleven nor
        // shrunk to one.
        assertEquals(10, adapter.getDatas().size());
    }

    // ---- the server's side

    /** A love car with one photo; returns its id. */
    static String loveCar(User u, int modelId, String plate, String... extra) throws Exception {
        // The form as alternating names and values. files_id and files_type are JSON array strings
        // holding one freshly uploaded photo id and its type 1.
        List<String> f = new ArrayList<>(Arrays.asList("session_id", u.session, "model_id", String.valueOf(modelId),
                "car_no", plate, "files_id", "[\"" + uploadJpeg(u, 0xFF993333) + "\"]", "files_type", "[\"1\"]"));
        // Extra pairs go after the fixed ones, in the order given.
        f.addAll(Arrays.asList(extra));
        // data() yields an object whose car_info carries the new car id.
        return data("v3/car/create", f.toArray(new String[0])).getAsJsonObject("car_info").get("car_id").getAsString();
    }

    /** A car for sale with one photo; returns its id. */
    static String publish(User u, boolean newCar, int modelId, float price, String... extra) throws Exception {
        List<String> f = new ArrayList<>(Arrays.asList("session_id", u.session, "model_id", String.valueOf(modelId),
                "price", String.valueOf(price), "files_id", "[\"" + uploadJpeg(u, 0xFF993333) + "\"]", "files_type", "[\"1\"]"));
        f.addAll(Arrays.asList(extra));
        // The endpoint is chosen by newCar: one path for new cars, another for used.
        JsonObject r = call(newCar ? "v3/publishcar/newCar" : "v3/publishcar/create", f.toArray(new String[0]));
        // call() returns the whole reply, so the data object is unwrapped here.
        return r.getAsJsonObject("data").getAsJsonObject("car_info").get("car_id").getAsString();
    }

    /**
     * The user's love cars in the server's order.
     */
    static JsonArray loveCars(User u) throws Exception {
        return data("v3/car/userFavCars", "session_id", u.session).getAsJsonArray("list");
    }

    /**
     * Wraps loveCars' checked exception in a RuntimeException so it can run inside a
     * BooleanSupplier.
     */
    static JsonArray loveCarsQuietly(User u) {
        try {
            return loveCars(u);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Plates in list order, so edits and deletes can be compared as a list.
     */
    static List<String> carNos(JsonArray cars) {
        List<String> out = new ArrayList<>();
        cars.forEach(c -> out.add(c.getAsJsonObject().get("car_no").getAsString()));
        return out;
    }

    /**
     * The user's cars for sale, read from the list's car_list array.
     */
    static JsonArray saleCars(User u) throws Exception {
        return data("v3/publishcar/list", "session_id", u.session).getAsJsonArray("car_list");
    }

    /**
     * Brand name joined to series name, one entry per dream car, in the order the server lists
     * them.
     */
    static List<String> dreamNames(User u) throws Exception {
        List<String> out = new ArrayList<>();
        call("v3/dreamCar/list", "session_id", u.session).getAsJsonArray("data").forEach(e -> {
            JsonObject d = e.getAsJsonObject();
            out.add(d.getAsJsonObject("brand_info").get("brand_name").getAsString()
                    + d.getAsJsonObject("series_info").get("series_name").getAsString());
        });
        return out;
    }

    // ---- the user's side

    /** From a new install through the guide to the login screen, then signed in on Home. */
    static Phone loginHome(User u) {
        // A new Phone per test, so every run starts from a fresh launch and the guide.
        Phone app = new Phone();
        app.launch();
        ViewPager pager = (ViewPager) app.find(R.id.viewPager);
        // Jumps the guide to page index 2, then clicks whichever pager child has a click listener,
        // since the child order need not match the page order.
        pager.setCurrentItem(2);
        app.step();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).hasOnClickListeners()) pager.getChildAt(i).performClick();
        }
        app.on(LoginFragment.class);
        app.type(R.id.etUser, u.phone);
        app.type(R.id.etPassword, u.password);
        app.find(R.id.btnLogin).performClick();
        // Signing in succeeds once HomeActivity is the top activity.
        app.until(() -> app.top() instanceof HomeActivity);
        return app;
    }

    static void myPage(Phone app) {
        // The Me tab opens MyFragment, the starting point of every car page.
        app.tap(R.id.btnMe);
        app.on(MyFragment.class);
    }

    /** Brand row, series row and model row (1 is the first row under the lists' headers). */
    static void selectModel(Phone app, int brand, int series, int model) {
        app.tap(R.id.rlSelectModel);
        app.on(SelectCarBrandFragment.class);
        selectSeries(app, brand, series);
        app.on(SelectCarModelFragment.class);
        ListView models = (ListView) app.find(R.id.listView);
        // The adapter's count includes the header at row 0, so more than one means at least one
        // model row.
        app.until(() -> models.getAdapter() != null && models.getAdapter().getCount() > 1);
        clickRow(app, models, model);
    }

    /** Picks a series while the server refuses the session: the brand page says why and stays. */
    static void refusedSeries(Phone app, int brand, int series) {
        PreferencesWrapper prefs = PreferencesWrapper.getInstanse(RuntimeEnvironment.getApplication());
        // The real session id is kept so it can be put back once the refused pick is done.
        String own = prefs.getPreferenceStringValue("session_id");
        prefs.setPreferenceStringValue("session_id", "expired");
        // Toasts are counted beforehand, so only a new toast ends the wait.
        int toasts = ShadowToast.shownToastCount();
        selectSeries(app, brand, series);
        // The wait also ends if the page is left, so a pick that wrongly succeeds fails the check
        // below instead of timing out.
        app.until(() -> ShadowToast.shownToastCount() > toasts || !(app.fragment() instanceof SelectCarBrandFragment));
        // The session is restored before asserting, so later steps run signed in.
        prefs.setPreferenceStringValue("session_id", own);
        assertTrue(app.fragment() instanceof SelectCarBrandFragment);
        assertEquals("请先登录", App.toast());
    }

    static void selectSeries(Phone app, int brand, int series) {
        ListView brands = (ListView) app.find(R.id.listViewBrands);
        // A count above the brand index means that row exists; the same holds for the series list.
        app.until(() -> brands.getAdapter() != null && brands.getAdapter().getCount() > brand);
        clickRow(app, brands, brand);
        ListView seriesList = (ListView) app.find(R.id.listViewCarSeries);
        app.until(() -> seriesList.getAdapter() != null && seriesList.getAdapter().getCount() > series);
        clickRow(app, seriesList, series);
    }

    /** The first car photo slot from the camera, saved back to the form. */
    static void carPhotoFromCamera(Phone app) {
        app.tap(R.id.rlClickToUpload);
        app.on(UploadCarPhotoFragment.class);
        slotRow(app, 0).findViewById(R.id.ivTakePhoto1).performClick();
        app.on(CameraFragment.class);
        shoot(app);
        app.on(UploadCarPhotoFragment.class);
        app.tap(R.id.tvSave);
        app.on(PostSaleCarFragment.class);
        assertTrue(app.find(R.id.ivCarIcon).isShown());
    }

    static int swatch(GridView colours, int i) {
        // Each swatch's colour is the default colour of its text view's GradientDrawable
        // background.
        return ((GradientDrawable) colours.getChildAt(i).findViewById(R.id.tvCarColor).getBackground()).getColor().getDefaultColor();
    }

    /**
     * Takes App rather than Phone, so any App can read the slots.
     */
    static UploadCarPhotoAdapter slots(App app) {
        return (UploadCarPhotoAdapter) ((ListView) app.find(R.id.listView)).getAdapter();
    }

    static View slotRow(Phone app, int row) {
        // A step first, so the list's rows are laid out before child views are read.
        app.step();
        return ((ListView) app.find(R.id.listView)).getChildAt(row);
    }

    /** The camera screen's preview surface comes up, as the window system would make it, and the photo is taken. */
    static void shoot(Phone app) {
        // The preview must be running before the shutter is tapped.
        app.startPreview();
        app.tap(R.id.ivTakePhoto);
    }

    static void pickPhoto(Phone app, int index) {
        GridView grid = (GridView) app.find(R.id.gridView);
        // A step lays out the grid; the index then serves as both position and id of the click.
        app.step();
        grid.performItemClick(grid.getChildAt(index), index, index);
    }

    static void clickRow(Phone app, ListView list, int position) {
        app.step();
        // getChildAt counts visible rows, so the first visible position is subtracted to turn a
        // list position into a child index.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        app.settle(100);
    }

    static void longPress(Phone app, ListView list, int position) {
        app.step();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The long-press listener is called directly, which opens the row menu without touch
        // timing.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        app.settle(100);
    }

    /** A finger drags slowly (200 px/s) across the view, then the slide it starts runs its frames. */
    static void slowDrag(View v, int fromX, int toX) {
        // All events share one down time; each move carries the clock's time after the idle before
        // it.
        long down = SystemClock.uptimeMillis();
        int y = v.getHeight() / 2;
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // One move per 10 px. With 50 ms between moves that is 200 px/s: a 360 px drag makes 36
        // moves over 1.8 s.
        int steps = Math.abs(toX - fromX) / 10;
        for (int i = 1; i <= steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Each move's x is a linear step from fromX toward toX, computed in integer
            // arithmetic.
            v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / steps, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, y, 0));
        // Sixty 16 ms frames, about a second, each followed by computeScroll so the slide set off
        // by the release advances and settles.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            v.computeScroll();
        }
    }

    /**
     * Only visible rows are searched; the answer is their list position, and no match raises an
     * AssertionError.
     */
    static int rowOf(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getFirstVisiblePosition() + i;
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Searches every item, not only visible ones, and answers -1 when no car row has that id.
     */
    static int rowOfCar(ListView list, String carId) {
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            if (row instanceof com.beans.ResponCarListBean && carId.equals(((com.beans.ResponCarListBean) row).getCar_info().getCar_id())) return i;
        }
        return -1;
    }

    static View stripItem(Phone app, RecyclerView strip, int index) {
        // A step lays the strip out so the item's view exists.
        app.step();
        return strip.getLayoutManager().findViewByPosition(index);
    }

    /** Clicks a button of the bottom menu shown. */
    static void popup(Phone app, int id) {
        // The latest popup window the application knows of, which must be showing before its
        // button is clicked.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(id).performClick();
        app.settle(100);
    }

    /** Turns the wheels of the wheel window shown to these indexes and presses OK. */
    static void wheel(Phone app, int... indexes) {
        // Wheels are set first to last, one index per wheel, so the one-wheel windows take a
        // single index.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        int[] ids = {R.id.npWheelFirst, R.id.npWheelSecond, R.id.npWheelThird};
        for (int i = 0; i < indexes.length; i++) {
            NumberPicker picker = (NumberPicker) window.getContentView().findViewById(ids[i]);
            // setValue alone does not call the value-change listener, so the private notifyChange
            // is invoked with the index as both old and new value.
            picker.setValue(indexes[i]);
            ReflectionHelpers.callInstanceMethod(picker, "notifyChange",
                    ReflectionHelpers.ClassParameter.from(int.class, indexes[i]), ReflectionHelpers.ClassParameter.from(int.class, indexes[i]));
        }
        // OK applies the wheels' values to the form.
        window.getContentView().findViewById(R.id.tvWheelOk).performClick();
        app.settle(100);
    }

    static int color(int id) {
        // Resolves a colour resource to the int that text and swatch colours are compared against.
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    static String text(App app, int id) {
        return ((TextView) app.find(id)).getText().toString();
    }

    static boolean shows(ImageView iv, int resId) {
        // Compares the drawable's source resource id, which the shadow records when the drawable
        // is created.
        return shadowOf(iv.getDrawable()).getCreatedFromResId() == resId;
    }

    static String repeat(char c, int n) {
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    /** The photo the app saved last. */
    static File newestPhoto() {
        // The cache's photo folder, where the app writes its cropped photos.
        File[] files = new File(FileUtil.getCacheDirFile(RuntimeEnvironment.getApplication()), "photo").listFiles();
        File newest = files[0];
        for (File f : files) {
            // The newest is taken to be the name that sorts last.
            if (f.getName().compareTo(newest.getName()) > 0) newest = f;
        }
        return newest;
    }

    static List<Integer> size(File jpeg) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Bounds-only decoding reads the size without building a bitmap; the answer is width then
        // height.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpeg.getAbsolutePath(), o);
        return Arrays.asList(o.outWidth, o.outHeight);
    }

    static double ratio(File jpeg) {
        List<Integer> s = size(jpeg);
        // Height over width: 280 over 800 gives 0.35.
        return s.get(1) / (double) s.get(0);
    }

    /**
     * The host's App with two things of Android's added: an activity that another one covers is
     * stopped, and started again when it is back on top (its fragments' onStart, where these pages
     * take what the page before handed back, runs then); and the main looper's clock moves on with
     * the real one, so the app's delayed posts come due.
     */
    static class Phone extends App {
        /** Presses Back on the page shown. */
        void back() {
            // Pressing Back is followed by a short settle, so the page that comes back is in
            // place.
            pressBack();
            settle(100);
        }

        /**
         * The same as until, with its own time limit in milliseconds.
         */
        void until(BooleanSupplier done, long ms) {
            waitUntil(done, ms);
        }

        /** Waits until the page shown is of that class. */
        void on(Class<?> fragment) {
            // Passes once the shown fragment is of the class, then settles briefly so it can
            // finish its setup.
            until(() -> fragment.isInstance(fragment()));
            settle(100);
        }
    }
}
