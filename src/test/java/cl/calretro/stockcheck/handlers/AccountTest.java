/*
 * Drives the account screens end to end under Robolectric. Each activity is built, its fields are
 * filled with the StandIn helpers and its buttons clicked. The test then waits for the HTTP reply
 * and inspects the next started Intent, toasts, dialogs and the stored Session. Reset runs before
 * every test, so data changed in one test, such as a password or an account's activation, is reset
 * before the next. SignIn gives back the Intent the login screen started, or null when it started
 * none, so a test can assert either the target screen or the error dialog.
 */
package cl.calretro.stockcheck.handlers;

import static cl.calretro.stockcheck.handlers.StandIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Launch, sign in, activation, recovery, change of password and sign out, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        Reset();
    }

    /**
     * Class name of the activity an Intent targets; a null Intent throws, so it is called only
     * where an Intent is expected.
     */
    private static String Next(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void launchOpensLoginWithoutSessionAndCentralWithOne() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no session, MainActivity starts LoginActivity and finishes itself.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), Next(next));
        assertTrue(main.isFinishing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        Spinner zones = login.findViewById(R.id.al_s_zone);
        // The zone spinner holds exactly the entries of R.array.Zonas.
        assertEquals(login.getResources().getStringArray(R.array.Zonas).length, zones.getCount());
        // Enter with an empty RUN shows the first validation toast.
        login.findViewById(R.id.al_b_enter).performClick();
        assertEquals("Debe ingresar su RUN", ShadowToast.getTextOfLatestToast());

        SignIn("12345678-5", "secreto1");
        // After a successful sign-in, the same launch routes to CentralActivity instead.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(CentralActivity.class.getName(), Next(shadowOf(main).getNextStartedActivity()));
    }

    @Test
    public void signInStoresTheSessionOrShowsTheServersError() throws Exception {
        Intent next = SignIn("12345678-5", "secreto1");
        assertEquals(CentralActivity.class.getName(), Next(next));
        // CLEAR_TASK must be set so Back cannot lead back to login. The session values checked
        // next come from this account's sign-in reply.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        Session session = Session();
        assertEquals("chillan", session.Zone());
        assertEquals("María González", session.Name());
        assertEquals(4388, session.ExtraRBD());
        assertTrue(session.IsActive());

        // A wrong password and a second account both start nothing. Each shows the text
        // HttpPost.Message gives for the returned code.
        assertNull(SignIn("12345678-5", "secreto9"));
        assertEquals(HttpPost.Message("E2"), DialogMessage());
        assertNull(SignIn("9876543-3", "secreto3"));
        assertEquals(HttpPost.Message("E4"), DialogMessage());

        // While the context returned by Html is registered, valid credentials start nothing and
        // show the "UE" message. The finally removes it even when an assertion fails.
        HttpContext page = Html("/handlers/login-app.json");
        try {
            assertNull(SignIn("12345678-5", "secreto1"));
            assertEquals(HttpPost.Message("UE"), DialogMessage());
        } finally {
            RemoveHtml(page);
        }
    }

    @Test
    public void firstSignInActivatesTheAccount() throws Exception {
        // This account's first sign-in goes to BirthdateActivity, which is built from the very
        // Intent login started.
        Intent next = SignIn("11111111-1", "acmefood");
        assertEquals(BirthdateActivity.class.getName(), Next(next));
        BirthdateActivity activation = Robolectric.buildActivity(BirthdateActivity.class, next).setup().get();

        // An impossible date is rejected by a toast before any request, even though both passwords
        // match.
        Type(activation, R.id.ab_et_birthdate, "31-2-1890");
        Type(activation, R.id.ab_et_password, "nueva123");
        Type(activation, R.id.ab_et_confirmation, "nueva123");
        activation.findViewById(R.id.ab_b_save).performClick();
        assertEquals("La Fecha de Nacimiento no es válida", ShadowToast.getTextOfLatestToast());

        // Only the birthdate is retyped; the password fields keep their values, and the save waits
        // for the server.
        Type(activation, R.id.ab_et_birthdate, "7-3-1990");
        activation.findViewById(R.id.ab_b_save).performClick();
        AwaitAnswer();
        Intent central = shadowOf(activation).getNextStartedActivity();
        assertEquals(CentralActivity.class.getName(), Next(central));
        assertTrue((central.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(Session().IsActive());

        // The new password now works and the account is active, so login goes straight to
        // CentralActivity.
        assertEquals(CentralActivity.class.getName(), Next(SignIn("11111111-1", "nueva123")));
    }

    @Test
    public void recoveryShowsTheNewPasswordOnLogin() throws Exception {
        // Zone index 1 is picked. The first RUN and birthdate pair is answered with the "E7" error
        // dialog.
        RecoveryActivity recovery = Robolectric.buildActivity(RecoveryActivity.class).setup().get();
        ((Spinner) recovery.findViewById(R.id.ar_s_zone)).setSelection(1);
        Type(recovery, R.id.ar_et_run, "15222333-1");
        Type(recovery, R.id.ar_et_birthdate, "14-2-1985");
        recovery.findViewById(R.id.ar_b_send).performClick();
        AwaitAnswer();
        assertEquals(HttpPost.Message("E7"), DialogMessage());

        Type(recovery, R.id.ar_et_run, "12345678-5");
        Type(recovery, R.id.ar_et_birthdate, "4-5-1980");
        recovery.findViewById(R.id.ar_b_send).performClick();
        AwaitAnswer();
        // The matching pair makes RecoveryActivity start LoginActivity with the new password in
        // the "code" extra. Building LoginActivity from that Intent shows it in a dialog, and it
        // then signs in.
        Intent login = shadowOf(recovery).getNextStartedActivity();
        String code = login.getStringExtra("code");
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        assertTrue(DialogMessage().contains(code));

        assertEquals(CentralActivity.class.getName(), Next(SignIn("12345678-5", code)));
    }

    @Test
    public void changePasswordChecksTheCurrentOne() throws Exception {
        SignIn("12345678-5", "secreto1");
        PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        // Checks run before the old password is sent: even with an empty confirmation, the
        // "acmefood" rule is reported first, then the mismatch.
        Type(password, R.id.ap_et_old_password, "secreto9");
        Type(password, R.id.ap_et_new_password, "acmefood");
        password.findViewById(R.id.ap_b_save).performClick();
        assertEquals("La Contraseña Nueva no puede ser \"acmefood\"", ShadowToast.getTextOfLatestToast());
        Type(password, R.id.ap_et_new_password, "cambio99");
        Type(password, R.id.ap_et_confirmation, "cambio98");
        password.findViewById(R.id.ap_b_save).performClick();
        assertEquals("Las Contraseñas Nuevas no coinciden", ShadowToast.getTextOfLatestToast());

        // With valid new passwords the wrong old one reaches the server, which answers "E5", and
        // the screen stays open.
        Type(password, R.id.ap_et_new_password, "cambio99");
        Type(password, R.id.ap_et_confirmation, "cambio99");
        password.findViewById(R.id.ap_b_save).performClick();
        AwaitAnswer();
        assertEquals(HttpPost.Message("E5"), DialogMessage());
        assertFalse(password.isFinishing());

        // Fixing the old password finishes the screen, and from then on only the new password
        // signs in.
        Type(password, R.id.ap_et_old_password, "secreto1");
        password.findViewById(R.id.ap_b_save).performClick();
        AwaitAnswer();
        assertTrue(password.isFinishing());

        assertEquals(CentralActivity.class.getName(), Next(SignIn("12345678-5", "cambio99")));
    }

    @Test
    public void signOutClearsTheSession() throws Exception {
        SignIn("12345678-5", "secreto1");
        CentralActivity central = Robolectric.buildActivity(CentralActivity.class).setup().get();
        central.findViewById(R.id.ac_b_logout).performClick();
        AwaitAnswer();

        // Logout goes to login with CLEAR_TASK and leaves the session inactive with no zone.
        Intent login = shadowOf(central).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), Next(login));
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(Session().IsActive());
        assertNull(Session().Zone());
    }
}
