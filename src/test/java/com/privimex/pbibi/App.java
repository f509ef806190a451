package com.privimex.pbibi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privimex.pbibi.activitys.BaseActivity;
import com.privimex.pbibi.activitys.SplashActivity;
import com.privimex.pbibi.fragments.BaseFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import server.ReplacementServer;

/**
 * The host's part for running the app under Robolectric: starts the server's replacement on
 * 127.0.0.1 and points the app at it, launches the launcher activity as a new install does
 * (the user grants the permissions it asks for), follows every activity the app starts or
 * finishes, and reads or saves the screen a user sees.
 */
public class App {

    private static ReplacementServer server;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents for other apps (dialer, permission prompt, store...), which aren't started here. */
    public final List<Intent> external = new ArrayList<>();
    private final java.util.Set<ActivityController<? extends Activity>> stopped = new java.util.HashSet<>();
    private long lastStep = java.time.Instant.now().toEpochMilli();

    /**
     * One replacement server for each Robolectric sandbox; the app reads its address from
     * pbibi.server, which is shared by all sandboxes, so each call points it here again.
     */
    public static synchronized ReplacementServer server() {
        if (server == null) {
            server = ReplacementServer.start(0);
        }
        System.setProperty("pbibi.server", server.getBaseUrl());
        return server;
    }

    /** Launches SplashActivity, grants what it asks for, and follows it to the first screen. */
    public Activity launch() {
        server();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        stack.add(splash);
        ShadowActivity.PermissionsRequest request = shadowOf(splash.get()).getLastRequestedPermission();
        if (request != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            splash.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        return follow(10000);
    }

    /**
     * Runs the main looper until the app has started a new activity or finished the top one,
     * or until timeoutMs passes; returns the activity now on top.
     */
    public Activity follow(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        Activity before = top();
        do {
            step();
            if (top() != before) return top();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        return top();
    }

    /** Runs the main looper for a while (for background requests), following activity changes. */
    public Activity settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        step();
        return top();
    }

    /**
     * Runs the main looper up to now (its clock follows real time, so delayed posts fire), starts
     * what was started and drops what finished. As on Android, a covered screen is paused and
     * stopped, and restarted when it is on top again.
     */
    public void step() {
        // Real time: under Robolectric System.currentTimeMillis() is the looper's own clock.
        long now = java.time.Instant.now().toEpochMilli();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(0, now - lastStep)));
        lastStep = now;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                external.add(next);
                continue;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                    for (ActivityController<? extends Activity> c : stack) c.get().finish();
                }
                ActivityController<? extends Activity> below = null;
                if (!stack.isEmpty() && !top().isFinishing()) below = stack.get(stack.size() - 1).pause();
                stack.add(Robolectric.buildActivity(cls, next).setup());
                if (below != null) stopped.add(below.stop());
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        boolean dropped = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                ActivityController<? extends Activity> c = stack.remove(i);
                (stopped.remove(c) ? c : c.pause().stop()).destroy();
                dropped = true;
            }
        }
        if (dropped && !stack.isEmpty() && stopped.remove(stack.get(stack.size() - 1))) {
            stack.get(stack.size() - 1).restart().resume();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes the top activity again from its saved state, as a rotation does. */
    public Activity recreate() {
        stack.get(stack.size() - 1).recreate();
        step();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public int depth() {
        return stack.size();
    }

    /** The fragment a user sees on the top activity, or null. */
    public BaseFragment fragment() {
        Activity a = top();
        if (!(a instanceof BaseActivity)) return null;
        for (android.support.v4.app.Fragment f : ((BaseActivity) a).getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseFragment && f.isVisible()) return (BaseFragment) f;
        }
        return null;
    }

    /** Clicks the view with that id on the top screen (or the latest dialog) and follows the result. */
    public Activity click(int id) {
        View v = find(id);
        if (v == null) throw new AssertionError("no view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id) + " on " + describe());
        v.performClick();
        return follow(3000);
    }

    /** Taps the view with that id without waiting for another screen. */
    public void press(int id) {
        find(id).performClick();
        step();
    }

    /** Runs the app until the condition holds; fails after ms. */
    public void waitUntil(java.util.function.BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out on " + describe() + ", toast " + toast());
            settle(50);
        }
    }

    /** Presses Back and returns the activity then shown, or null once the app is left. */
    public Activity pressBack() {
        Activity a = top();
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        return follow(3000);
    }

    public View find(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && d.findViewById(id) != null) return d.findViewById(id);
        return top().findViewById(id);
    }

    public void type(int id, String text) {
        ((EditText) find(id)).setText(text);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static String str(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** The shown texts of the top screen, in layout order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(top().getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** The texts of the view's visible text views, in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        visibleTexts(v, out);
        return out;
    }

    private static void visibleTexts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) visibleTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    public static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    public static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** What a user sees: the activity, the visible fragment and the shown texts. */
    public String describe() {
        Activity a = top();
        BaseFragment f = fragment();
        return (a == null ? "-" : a.getClass().getSimpleName()) + " / "
                + (f == null ? "-" : f.getClass().getSimpleName()) + " " + texts();
    }

    /** Draws the top screen into a PNG file. */
    public File savePng(File file) throws Exception {
        View root = top().getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Runs the app until the condition holds; fails after 20 s. */
    public void until(java.util.function.BooleanSupplier done) {
        waitUntil(done, 20000);
    }

    /** Taps the view with that id and lets the app answer. */
    public void tap(int id) {
        View v = find(id);
        if (v == null) throw new AssertionError("no view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id) + " on " + describe());
        v.performClick();
        settle(100);
    }

    /** The camera screen's preview surface comes up, as the window system would make it. */
    public void startPreview() {
        SurfaceView view = (SurfaceView) ((ViewGroup) find(R.id.recorder_surface_parent)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceCreated(holder);
    }

    /** A picture of one colour, compressed as JPEG (quality 90) or PNG. */
    public static byte[] image(int w, int h, int color, Bitmap.CompressFormat format) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(format, format == Bitmap.CompressFormat.JPEG ? 90 : 100, out);
        return out.toByteArray();
    }

    public static byte[] jpeg(int w, int h, int color) {
        return image(w, h, color, Bitmap.CompressFormat.JPEG);
    }

    /** Robolectric's camera hands an empty JPEG to takePicture; this one hands a 640x480 photo. */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(jpeg(640, 480, 0xFF88AA44), null);
        }
    }

    /** The media store's images table, as the album reads it: rows of file path, album name and MIME type. */
    public static void mediaStore(String[]... rows) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE});
        for (String[] row : rows) cursor.addRow(row);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaRows(cursor));
    }

    static class MediaRows extends ContentProvider {
        private final Cursor rows;

        MediaRows(Cursor rows) {
            this.rows = rows;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            rows.moveToPosition(-1);
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
