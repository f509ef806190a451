/*
 * Each test makes a new App, launches it and drives it by view id, waiting on conditions with
 * timeouts while the app does network work. The checks cover the shown fragment, the top activity,
 * toasts, a null from pressBack where Back leaves the app, and the values Constants reads back:
 * session, chat token, account, password digest and user id. Stored settings outlive one App
 * within a test, so a second launch sees the state the first left. Accounts that must already
 * exist, and the verification codes, come straight from App.server().
 */
package com.privimex.pbibi;

import static com.privimex.pbibi.Api.phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.bean.ResponseObject;
import com.bean.ServerResultBean;
import com.privimex.pbibi.activitys.HomeActivity;
import com.privimex.pbibi.fragments.ForgetFragment;
import com.privimex.pbibi.fragments.GuildFragment;
import com.privimex.pbibi.fragments.HomeFragment;
import com.privimex.pbibi.fragments.LoginFragment;
import com.privimex.pbibi.fragments.MessageFragment;
import com.privimex.pbibi.fragments.OauthRegisterFragment;
import com.privimex.pbibi.fragments.RegisterFragment;
import com.privimex.pbibi.manager.DataManger;
import com.utils.Constants;
import com.utils.PreferencesWrapper;
import com.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * Issue 7, account jobs: first and later launches, the guide, visitor browsing, log-in, sign-up,
 * password reset, third-party sign-in, the chat connection and log-out, run as a user does against
 * the server's replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Test
    public void laterLaunchOpensLoginOnceTheGuideWasShown() {
        // The first App is only launched, so it shows the guide, but its pages are never swiped or
        // tapped; the second launch must still go straight to login.
        new App().launch();
        App later = new App();
        later.launch();
        assertEquals(LoginFragment.class, later.fragment().getClass());
    }

    @Test
    public void guideHasThreePagesAndTheThirdOpensLogin() {
        App app = new App();
        app.launch();
        ViewPager pager = (ViewPager) app.find(R.id.viewPager);
        assertEquals(GuildFragment.class, app.fragment().getClass());
        // The guide has exactly three pages, and toLogin taps the last one.
        assertEquals(3, pager.getAdapter().getCount());
        toLogin(app);
        assertEquals(LoginFragment.class, app.fragment().getClass());
        assertEquals(1, app.depth());
    }

    @Test
    public void visitorBrowsesHomeAndIsAskedToLogInForMessages() throws Exception {
        App app = start();
        // Entering as a visitor shows home without a session, so the stored session id stays
        // empty.
        app.click(R.id.rlVis);
        assertEquals(HomeFragment.class, app.fragment().getClass());
        assertEquals("", session());

        // Messages need an account, so a visitor who taps it is sent to LoginFragment.
        app.click(R.id.btnXiaoxi);
        assertEquals(LoginFragment.class, app.fragment().getClass());
        // Browsing on from there leads to one home screen: Back then leaves the app.
        app.click(R.id.rlVis);
        assertEquals(HomeActivity.class, app.top().getClass());
        assertNull(app.pressBack());
    }

    @Test
    public void logInWithPhoneAndPassword() throws Exception {
        App app = start();
        String phone = phone();
        // The returned user carries the chat token that the later login is expected to store.
        ResponseObject user = register(phone, "secret1", "Driver" + phone);
        app.click(R.id.rlVis);
        app.click(R.id.btnMe);
        assertEquals(LoginFragment.class, app.fragment().getClass());

        app.type(R.id.etUser, phone);
        app.type(R.id.etPassword, "secret2");
        // A wrong password shows a literal message, not an app string resource, and the screen
        // stays on login.
        assertEquals("密码错误", clickForToast(app, R.id.btnLogin));
        assertEquals(LoginFragment.class, app.fragment().getClass());

        app.type(R.id.etPassword, "secret1");
        // Login goes through the server, so the test taps and then waits up to eight seconds for
        // HomeActivity.
        clickUntil(app, R.id.btnLogin, () -> app.top() instanceof HomeActivity);
        assertEquals(App.str(R.string.login_successful), App.toast());
        assertEquals(HomeFragment.class, app.fragment().getClass());
        assertNotEquals("", session());
        // The chat token stored after login is the one the server gave at sign-up.
        assertEquals(user.getUser_info().getChat_token(), Constants.getChatToken(context()));
        // Kept for a later re-login: the digest the server takes, not the password.
        assertEquals(Utils.toMD5("secret1"), Constants.getPassword(context()));
        // The visitor's home was replaced, not stacked under the logged-in one.
        assertNull(app.pressBack());
    }

    @Test
    public void registerWithVerificationCode() throws Exception {
        App app = start();
        app.click(R.id.tvRegister);
        assertEquals(RegisterFragment.class, app.fragment().getClass());
        // Asking for a code with an empty phone field is refused locally, with the
        // please_input_phone_number toast.
        assertEquals(App.str(R.string.please_input_phone_number), clickForToast(app, R.id.tvGetVerCode));

        String phone = phone();
        app.type(R.id.etPhone, phone);
        app.press(R.id.tvGetVerCode);
        TextView button = (TextView) app.find(R.id.tvGetVerCode);
        // Waits until the server has issued a code and the button shows only digits, which is the
        // countdown.
        app.waitUntil(() -> App.server().getLastCode(phone) != null && button.getText().toString().matches("\\d+"), 5000);
        int left = Integer.parseInt(button.getText().toString());
        // The countdown is already running, with 51 to 59 seconds left.
        assertTrue("countdown " + left, left < 60 && left > 50);
        String code = App.server().getLastCode(phone);
        // A second tap during the countdown must not make the server issue a new code; settle(300)
        // gives such a request time to arrive.
        app.press(R.id.tvGetVerCode);
        app.settle(300);
        assertEquals("no new code while the countdown runs", code, App.server().getLastCode(phone));

        app.type(R.id.etVerfication, code);
        app.type(R.id.etPassword, "secret1");
        // The nickname field is still empty, so the form is refused with please_input_all_message.
        assertEquals(App.str(R.string.please_input_all_message), clickForToast(app, R.id.tvNext));
        // The nickname contains a space and an "&", and it must show unchanged on the profile
        // page.
        app.type(R.id.etNickName, "Rider & " + phone);
        clickUntil(app, R.id.tvNext, () -> app.top() instanceof HomeActivity);
        assertEquals(HomeFragment.class, app.fragment().getClass());
        assertNotEquals("", session());
        // The stored password is the MD5 of the typed one, as toMD5 gives it.
        assertEquals(Utils.toMD5("secret1"), Constants.getPassword(context()));
        app.press(R.id.btnMe);
        assertTrue(app.texts().contains("Rider & " + phone));
        // Back leaves the app instead of returning to the login screen.
        assertNull(app.pressBack());
    }

    @Test
    public void forgotPasswordSetsTheNewPasswordAndLogsIn() throws Exception {
        App app = start();
        String phone = phone();
        // The account exists beforehand with a different password, so a successful login at the
        // end can only be with the new one.
        register(phone, "old-secret", "Walker" + phone);
        app.click(R.id.tvForgetPassword);
        assertEquals(ForgetFragment.class, app.fragment().getClass());
        app.type(R.id.etPhone, phone);
        app.press(R.id.tvGetVerCode);
        app.waitUntil(() -> App.server().getLastCode(phone) != null, 5000);
        app.type(R.id.etVerfication, App.server().getLastCode(phone));
        app.type(R.id.etNewPassword, "new-secret");
        // A successful reset lands on LoginFragment, with a session already set and the new
        // password's digest stored.
        clickUntil(app, R.id.tvNext, () -> app.fragment() instanceof LoginFragment);
        assertNotEquals("", session());
        assertEquals(Utils.toMD5("new-secret"), Constants.getPassword(context()));

        app.type(R.id.etUser, phone);
        app.type(R.id.etPassword, "new-secret");
        clickUntil(app, R.id.btnLogin, () -> app.top() instanceof HomeActivity);
    }

    @Test
    public void weChatSignInOfAnUnknownAccountBindsAPhoneThenSignsInDirectly() throws Exception {
        // Installing a package named com.tencent.mm is what makes isWeixinAvilible report WeChat
        // as present.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(context().getPackageManager()).installPackage(weChat);
        App app = start();
        // An account unknown to the server leads to OauthRegisterFragment, which shows the
        // third-party name "Wechat user".
        clickUntil(app, R.id.btnWeChat, () -> app.fragment() instanceof OauthRegisterFragment);
        assertTrue(app.texts().contains("Wechat user"));
        // With every field still empty, the form is refused with please_input_all_message.
        assertEquals(App.str(R.string.please_input_all_message), clickForToast(app, R.id.tvRegister));

        String phone = phone();
        app.type(R.id.etPhone, phone);
        app.press(R.id.tvGetVerCode);
        app.waitUntil(() -> App.server().getLastCode(phone) != null, 5000);
        app.type(R.id.etVerfication, App.server().getLastCode(phone));
        app.type(R.id.etPassword, "secret1");
        clickUntil(app, R.id.tvRegister, () -> app.top() instanceof HomeActivity);
        // A successful binding stores a positive user id, which the second sign-in must reproduce.
        int userId = Constants.getUserId(context());
        assertTrue(userId > 0);
        assertEquals(Utils.toMD5("secret1"), Constants.getPassword(context()));
        assertNull(app.pressBack());

        // Signed out, the same WeChat account now signs in at the first tap.
        PreferencesWrapper.getInstanse(context()).setPreferenceStringValue("session_id", "");
        // A fresh App after the session was cleared, so the WeChat tap starts from the signed-out
        // state.
        App again = new App();
        again.launch();
        clickUntil(again, R.id.btnWeChat, () -> again.top() instanceof HomeActivity);
        // The same user id shows that the tap signed in to the account bound above, not a new one.
        assertEquals(userId, Constants.getUserId(context()));
        assertNotEquals("", session());
    }

    @Test
    public void weiboPhonePageTurnedWithoutItsUserGoesBackToLogin() throws Exception {
        App app = start();
        clickUntil(app, R.id.btnWeibo, () -> app.fragment() instanceof OauthRegisterFragment);
        // Recreating the activity rebuilds the screen while the test stays on the phone-binding
        // page.
        app.top().recreate(); // as a rotation does
        // Lets the recreated activity restore its fragment before the check.
        app.step();
        assertEquals(OauthRegisterFragment.class, app.fragment().getClass());
        app.type(R.id.etPhone, phone());
        app.type(R.id.etVerfication, "123456");
        app.type(R.id.etPassword, "secret1");
        // The code is arbitrary; submitting from the recreated page must end on LoginFragment.
        clickUntil(app, R.id.tvRegister, () -> app.fragment() instanceof LoginFragment);
    }

    @Test
    public void chatTokenIsStoredOrFetchedByAFreshLogin() throws Exception {
        App app = start();
        String phone = phone();
        String token = register(phone, "secret1", "Chatter" + phone).getUser_info().getChat_token();
        app.type(R.id.etUser, phone);
        app.type(R.id.etPassword, "secret1");
        clickUntil(app, R.id.btnLogin, () -> app.top() instanceof HomeActivity);
        assertEquals(token, Constants.getChatToken(context()));

        // With the stored token emptied, opening Messages must fetch it again within five seconds.
        PreferencesWrapper.getInstanse(context()).setPreferenceStringValue("chat_token", "");
        app.press(R.id.btnXiaoxi);
        assertEquals(MessageFragment.class, app.fragment().getClass());
        app.waitUntil(() -> token.equals(Constants.getChatToken(context())), 5000);

        // A later launch of a logged-in user opens home, which fetches a missing token itself.
        PreferencesWrapper.getInstanse(context()).setPreferenceStringValue("chat_token", "");
        App later = new App();
        later.launch();
        // A logged-in user skips both the guide and login on a later launch.
        assertEquals(HomeFragment.class, later.fragment().getClass());
        later.waitUntil(() -> token.equals(Constants.getChatToken(context())), 5000);
    }

    @Test
    public void logOutFromTheSideMenu() throws Exception {
        App app = start();
        String phone = phone();
        register(phone, "secret1", "Leaver" + phone);
        app.type(R.id.etUser, phone);
        app.type(R.id.etPassword, "secret1");
        clickUntil(app, R.id.btnLogin, () -> app.top() instanceof HomeActivity);
        app.press(R.id.btnMe);
        app.press(R.id.ivLeft);
        // Log-out empties the session, chat token, account and password, and sets the user id back
        // to 0.
        app.click(R.id.tvLogout);
        assertEquals(LoginFragment.class, app.fragment().getClass());
        assertEquals("", session());
        assertEquals("", Constants.getChatToken(context()));
        assertEquals("", Constants.getAccount(context()));
        assertEquals("", Constants.getPassword(context()));
        assertEquals(0, Constants.getUserId(context()));
        assertNull(app.pressBack());

        App later = new App();
        later.launch();
        // After log-out a new launch opens login, not home.
        assertEquals(LoginFragment.class, later.fragment().getClass());
    }

    @Test
    public void serverRefusalsAreShownWhereTheyHappen() throws Exception {
        App app = start();
        String taken = phone();
        register(taken, "secret1", "Owner" + taken);
        String unknown = phone();

        app.type(R.id.etUser, unknown);
        app.type(R.id.etPassword, "secret1");
        // Logging in with a phone number the server does not know shows a literal refusal message.
        assertEquals("账号不存在", clickForToast(app, R.id.btnLogin));

        app.click(R.id.tvRegister);
        // The code here is arbitrary, and registering an already taken phone must be refused.
        fillRegister(app, taken, "123456");
        assertEquals("该手机号已注册", clickForToast(app, R.id.tvNext));
        app.type(R.id.etPhone, unknown);
        app.press(R.id.tvGetVerCode);
        app.waitUntil(() -> App.server().getLastCode(unknown) != null, 5000);
        // Types a code that is surely wrong: "111111" if the real code is "000000", otherwise
        // "000000".
        app.type(R.id.etVerfication, App.server().getLastCode(unknown).equals("000000") ? "111111" : "000000");
        assertEquals("验证码错误", clickForToast(app, R.id.tvNext));
        assertEquals(RegisterFragment.class, app.fragment().getClass());
        // A refused sign-up stays on RegisterFragment and leaves no session behind.
        assertEquals("", session());

        // Returns from sign-up to login, where the forgot-password link is.
        app.pressBack();
        app.click(R.id.tvForgetPassword);
        app.type(R.id.etPhone, unknown);
        app.type(R.id.etVerfication, "123456");
        app.type(R.id.etNewPassword, "secret1");
        // A reset for an unknown account is refused, and the screen stays on ForgetFragment.
        assertEquals("账号不存在", clickForToast(app, R.id.tvNext));
        assertEquals(ForgetFragment.class, app.fragment().getClass());
    }

    // --- helpers ---

    /** A new install launched and led through the guide to the login screen. */
    private static App start() {
        App app = new App();
        app.launch();
        toLogin(app);
        assertEquals(LoginFragment.class, app.fragment().getClass());
        return app;
    }

    /** Swipes the guide to its third page and taps it. */
    private static void toLogin(App app) {
        ViewPager pager = (ViewPager) app.find(R.id.viewPager);
        // Jumps to the third page (index 2) without animation; step lets the pager lay it out.
        pager.setCurrentItem(2, false);
        app.step();
        View third = null;
        // The pager's child order need not match page order, so the page is found as a child with
        // a click listener. If several have one, the last wins; if none does, third stays null and
        // the tap throws a NullPointerException.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).hasOnClickListeners()) third = pager.getChildAt(i);
        }
        third.performClick();
        app.follow(5000);
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static String session() {
        return Constants.getSessionId(context());
    }

    private static void requestCode(String phone) {
        // App.server() is called only for its effect, before DataManger sends its request.
        App.server();
        // The request runs on the test thread, and its result is checked directly instead of
        // through the UI.
        assertTrue(DataManger.getInstance().sendVerficationCode(Constants.getSendCodeData(phone, "")).isSuccess());
    }

    /** An account made on the server beforehand, as another device would. */
    private static ResponseObject register(String phone, String password, String nickname) {
        requestCode(phone);
        ServerResultBean<ResponseObject> result = DataManger.getInstance().userRegister(
                Constants.getRegisterData(App.server().getLastCode(phone), phone, Utils.toMD5(password), nickname, ""));
        assertTrue(result.getMsg(), result.isSuccess());
        return result.getData();
    }

    private static void fillRegister(App app, String phone, String code) {
        app.type(R.id.etNickName, "Nick" + phone);
        app.type(R.id.etPhone, phone);
        app.type(R.id.etVerfication, code);
        app.type(R.id.etPassword, "secret1");
    }

    /** Taps the view and returns the toast it leads to. */
    private static String clickForToast(App app, int id) {
        // Resets first, so a toast from an earlier step is not taken for the one this tap causes.
        ShadowToast.reset();
        app.press(id);
        app.waitUntil(() -> App.toast() != null, 5000);
        return App.toast();
    }

    private static void clickUntil(App app, int id, BooleanSupplier done) {
        app.press(id);
        // Waits up to eight seconds, enough for a server round trip and the screen change that
        // follows.
        app.waitUntil(done, 8000);
    }
}
