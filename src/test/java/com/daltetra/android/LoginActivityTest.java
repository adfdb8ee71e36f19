/*
 * Drives the login screen through Robolectric against the test server. logIn fills both fields and
 * clicks login, and message() reads the text of the latest alert dialog. The tests check four
 * cases. Good credentials finish the screen, start the main screen, register the device and store
 * the Base64 token. A blank or wrong password leaves the screen open with no token. A language
 * chosen before login reloads the screen and is sent after login. The tests also cover the
 * show-password toggle and the register button.
 */
package com.daltetra.android;

import android.app.Application;
import android.content.Intent;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.EditText;

import com.daltetra.android.http.APIConnector;
import com.daltetra.android.http.ResponseParser;
import com.daltetra.android.push.RegistrationIntentService;
import com.daltetra.android.ui.main.MainFragmentActivity;
import com.daltetra.android.utils.MyUrls;
import com.daltetra.android.utils.PreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 and 3: log in, and the login screen's language, show-password and register. */
public class LoginActivityTest extends ServerTest {

    /**
     * The application Robolectric builds for each test, used here for strings, preferences and the
     * expected token.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static LoginActivity logIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.et_login_useremail)).setText(email);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.bt_login).performClick();
        return login;
    }

    private static String message() {
        // getMessage gives a CharSequence, so it is turned into a String for the equality checks.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void goodCredentialsOpenMainScreenStoreTokenAndRegisterDevice() {
        LoginActivity login = logIn(Robolectric.setupActivity(LoginActivity.class), MEMBER, MEMBER_PASSWORD);
        // Login finishes asynchronously, so the test polls until the screen is finishing instead
        // of checking right after the click.
        waitFor(login::isFinishing);
        assertEquals(MainFragmentActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Counts the registration lines in the server log before the service runs. The check after
        // it then expects exactly one new line, whatever earlier tests left.
        long registered = serverLogLines("POST /Mobile/MobileUser/RegisterDevice -> Type 2");
        // Robolectric records started services without running them, so the registration service
        // has to be run here before the server log can show its call.
        runStartedService(RegistrationIntentService.class);
        assertEquals(registered + 1, serverLogLines("POST /Mobile/MobileUser/RegisterDevice -> Type 2"));
        // The expected token is built the same way MyUrls builds it; both the preference and the
        // static field must hold it.
        String token = MyUrls.getB64Auth(MEMBER, MEMBER_PASSWORD, app);
        assertEquals(token, new PreferencesUtils(app).readTokenFromSharedPreferences());
        assertEquals(token, MyUrls.TOKEN);
    }

    @Test
    public void emptyFieldOrWrongPasswordIsRefused() {
        // A password of a single space is refused at once with the LoginError string and no wait.
        // The wrong password below needs waitFor before its message appears.
        LoginActivity login = logIn(Robolectric.setupActivity(LoginActivity.class), MEMBER, " ");
        assertEquals(app.getString(R.string.LoginError), message());
        logIn(login, MEMBER, "wrong");
        waitFor(() -> message().equals("Wrong password"));
        assertFalse(login.isFinishing());
        // An empty stored token shows that neither failed attempt saved credentials.
        assertEquals("", new PreferencesUtils(app).readTokenFromSharedPreferences());
    }

    @Test
    public void languageChosenBeforeLoginIsAppliedAndSentAfterLogin() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.bt_change_language).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // Svenska, Norsk, Dansk, Deutsch...: English is the current one
        // Choosing a language finishes this login screen and starts a new one, which the next line
        // builds from the recorded intent.
        assertTrue(login.isFinishing());
        LoginActivity reloaded = Robolectric.buildActivity(LoginActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals("Deutsch", ((Button) reloaded.findViewById(R.id.bt_change_language)).getText().toString());
        // The check reads the application's configuration, so the language change reaches beyond
        // the reloaded screen.
        assertEquals("de", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        logIn(reloaded, MEMBER, MEMBER_PASSWORD);
        waitFor(reloaded::isFinishing);
        // After login, the server's active mobile language, parsed to its display name, must be
        // the one chosen before login.
        assertEquals("Deutsch", ResponseParser.getActiveLanguage(APIConnector.GetActiveMobileLanguage(), app));
    }

    @Test
    public void showPasswordTogglesItsMasking() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        EditText password = login.findViewById(R.id.et_login_password);
        login.findViewById(R.id.show_clear_pwd_chb).performClick();
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Only the class bits are compared, because removing the masking may change flags such as
        // visible-password while the field must stay a text field.
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType() & InputType.TYPE_MASK_CLASS); // still a text field
        login.findViewById(R.id.show_clear_pwd_chb).performClick();
        // A second click on the checkbox brings the masking back.
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void registerOpensSignUpPage() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.bt_register).performClick();
        Intent signUp = shadowOf(login).getNextStartedActivity();
        // Register opens a web page through an ACTION_VIEW intent and not a screen of the app.
        assertEquals(Intent.ACTION_VIEW, signUp.getAction());
        assertEquals("https://www.signup-portal.example/Account/Register", signUp.getDataString());
    }
}
