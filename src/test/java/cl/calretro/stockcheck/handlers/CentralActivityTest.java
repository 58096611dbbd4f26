/*
 * Checks CentralActivity under Robolectric after signing in with the StandIn helpers. It covers
 * which cards are shown, which screen and extras each button starts, and when the update dialog
 * appears. The version check runs on a worker thread, so the tests wait with Await for the
 * session's kept version code to change before they inspect dialogs.
 */
package cl.calretro.stockcheck.handlers;

import static cl.calretro.stockcheck.handlers.StandIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The central screen: its ways to the other screens and the update notice. */
@RunWith(RobolectricTestRunner.class)
public class CentralActivityTest {

    @Before
    public void setUp() throws Exception {
        Reset();
    }

    /**
     * Clicks a button inside the given card and returns the Intent it started. Each call takes one
     * entry off the started-activities queue, so clicks and calls must pair one to one.
     */
    private static Intent Click(CentralActivity central, int card, int button) {
        central.findViewById(card).findViewById(button).performClick();
        return shadowOf(central).getNextStartedActivity();
    }

    @Test
    public void eachEstablishmentOpensItsScreens() throws Exception {
        SignIn("12345678-5", "secreto1");
        CentralActivity central = Robolectric.buildActivity(CentralActivity.class).setup().get();
        assertEquals("María González", Text(central, R.id.ac_tv_name));
        View extra = central.findViewById(R.id.ac_extra);
        assertEquals(View.VISIBLE, extra.getVisibility());
        assertEquals("RBD 4388 - Chillán Viejo", ((TextView) extra.findViewById(R.id.ae_tv_rbd_commune)).getText().toString());

        // Surplus and remainders carry only the key: "E2" from the extra card and "E1" from the
        // main one.
        Intent surplus = Click(central, R.id.ac_extra, R.id.ae_b_surplus);
        assertEquals(SurplusActivity.class.getName(), surplus.getComponent().getClassName());
        assertEquals("E2", surplus.getStringExtra("key"));
        Intent remainders = Click(central, R.id.ac_establishment, R.id.ae_b_remainders);
        assertEquals(RemaindersListActivity.class.getName(), remainders.getComponent().getClassName());
        assertEquals("E1", remainders.getStringExtra("key"));

        // Gas buttons carry the card's RBD and the pending flag, with no key.
        Intent pending = Click(central, R.id.ac_establishment, R.id.ae_b_gas_pending);
        assertEquals(SolicitudesGasActivity.class.getName(), pending.getComponent().getClassName());
        assertTrue(pending.getBooleanExtra("isPending", false));
        assertEquals(4321, pending.getIntExtra("rbd", 0));
        Intent received = Click(central, R.id.ac_extra, R.id.ae_b_gas_received);
        assertFalse(received.getBooleanExtra("isPending", true));
        assertEquals(4388, received.getIntExtra("rbd", 0));

        central.findViewById(R.id.ac_b_password).performClick();
        assertEquals(PasswordActivity.class.getName(), shadowOf(central).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void oneEstablishmentHidesTheExtra() throws Exception {
        // This account has no extra establishment, so ExtraRBD is 0 and the card is never bound.
        SignIn("11111111-1", "acmefood");
        CentralActivity central = Robolectric.buildActivity(CentralActivity.class).setup().get();
        assertEquals(View.GONE, central.findViewById(R.id.ac_extra).getVisibility());
    }

    @Test
    public void newerServerVersionShowsTheUpdateNotice() throws Exception {
        SignIn("12345678-5", "secreto1");
        Session session = Session();

        // The seed's version code equals the app's: no notice.
        Dialog before = ShadowDialog.getLatestDialog();
        // Await polls until the worker's reply has stored version 1. assertSame on the latest
        // dialog proves none was opened.
        Robolectric.buildActivity(CentralActivity.class).setup();
        Await(() -> session.VersionCode() == 1);
        assertSame(before, ShadowDialog.getLatestDialog());

        // Within the hour the server is not asked again; once the hour changed, it is.
        Reset("\"version_code\": 1", "\"version_code\": 2");
        // After this Reset the server's answer is expected to become version 2, yet a start within
        // the same hour keeps 1 because it does not ask.
        Robolectric.buildActivity(CentralActivity.class).setup();
        assertEquals(1, session.VersionCode());
        // Backdating the timestamp puts it in another hour, so this start asks again, stores 2 and
        // shows the dialog with R.string.UD_Message.
        session.VersionCodeTimestamp("2000-01-01 00:00:00");
        CentralActivity central = Robolectric.buildActivity(CentralActivity.class).setup().get();
        Await(() -> session.VersionCode() == 2);
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertEquals(central.getString(R.string.UD_Message), ((TextView) update.findViewById(android.R.id.message)).getText().toString());
    }
}
