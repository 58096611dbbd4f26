/*
 * Shows the signed-in user's name and one card per establishment kept in the session, and wires
 * each card's buttons to the surplus, remainders and gas request screens. On creation it also
 * checks whether a newer app version exists. Logout and the version check each run an HttpPost on
 * its own thread with this activity as Handler callback. handleMessage tells the two replies apart
 * by the flag in the message bundle. A confirmed logout clears the session and restarts at
 * LoginActivity in a fresh task.
 */
package cl.calretro.stockcheck.handlers;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.pm.PackageInfoCompat;

import com.google.gson.JsonObject;

/**
 * The signed-in handler's screen: the main establishment, the extra one when the session has it,
 * and the way to every other screen. Key "E1" selects the main establishment, "E2" the extra one.
 */
public class CentralActivity extends AppCompatActivity implements Handler.Callback {

    /* VARIABLES */

    private HttpPost http_post;
    /**
     * Kept apart from http_post so a version reply and a logout reply each read their own request.
     */
    private HttpPost version_post;
    private AlertDialog loading_dialog;

    private Session session;

    /* NECESSARY METHODS */

    @Override
    protected void onCreate(Bundle saved_instance_state) {
        super.onCreate(saved_instance_state);
        setContentView(R.layout.activity_central);

        setTitle(R.string.AC_Title);

        session = new Session(getApplicationContext());

        Initialize();

        // Runs after Initialize, so the screen is already bound when an update dialog may appear.
        GetVersionCode();
    }

    /* OTHER METHODS */

    private void Initialize() {
        TextView tv_name = findViewById(R.id.ac_tv_name);
        tv_name.setText(session.Name());

        // The main card is always bound. The extra card is bound only when ExtraRBD is non-zero;
        // otherwise it keeps the layout's visibility, which the tests see as GONE.
        BindEstablishment(findViewById(R.id.ac_establishment), session.Establishment(), "E1", session.RBD());

        if (session.ExtraRBD() != 0) {
            BindEstablishment(findViewById(R.id.ac_extra), session.ExtraEstablishment(), "E2", session.ExtraRBD());
        }

        findViewById(R.id.ac_b_password).setOnClickListener(view ->
                startActivity(new Intent(getApplicationContext(), PasswordActivity.class)));

        findViewById(R.id.ac_b_logout).setOnClickListener(view -> Logout());
    }

    /**
     * Parses the stored JSON into an Establishment, makes the card visible and fills the name and
     * the "RBD n - commune" line. The surplus and remainders buttons pass only the key ("E1" or
     * "E2"), while the gas buttons pass the RBD number and a pending flag instead.
     */
    private void BindEstablishment(View card, String stored_establishment, String key, int rbd) {
        Establishment establishment = Establishment.FromJson(stored_establishment);

        card.setVisibility(View.VISIBLE);
        ((TextView) card.findViewById(R.id.ae_tv_name)).setText(establishment.Name());
        ((TextView) card.findViewById(R.id.ae_tv_rbd_commune)).setText(establishment.RBDCommune());

        card.findViewById(R.id.ae_b_surplus).setOnClickListener(view ->
                startActivity(new Intent(getApplicationContext(), SurplusActivity.class).putExtra("key", key)));
        card.findViewById(R.id.ae_b_remainders).setOnClickListener(view ->
                startActivity(new Intent(getApplicationContext(), RemaindersListActivity.class).putExtra("key", key)));
        card.findViewById(R.id.ae_b_gas_pending).setOnClickListener(view -> OpenGasRequests(rbd, true));
        card.findViewById(R.id.ae_b_gas_received).setOnClickListener(view -> OpenGasRequests(rbd, false));
    }

    /**
     * is_pending true lists pending requests and false lists received ones; e.g. the main card's
     * pending button sends rbd 4321 with isPending true in the tests.
     */
    private void OpenGasRequests(int rbd, boolean is_pending) {
        Intent intent = new Intent(getApplicationContext(), SolicitudesGasActivity.class);
        intent.putExtra("isPending", is_pending);
        intent.putExtra("rbd", rbd);
        startActivity(intent);
    }

    /**
     * Asks the server at most once an hour; the kept version code is compared on every start.
     */
    private void GetVersionCode() {
        // The server is asked only when U.IsNotSameHour reports that the stored timestamp and now
        // differ, e.g. a stored "2000-01-01 00:00:00". Otherwise the kept code is compared
        // straight away.
        if (U.IsNotSameHour(session.VersionCodeTimestamp(), U.Timestamp())) {
            version_post = new HttpPost(session.Zone(), new Handler(this));
            version_post.GetVersionCode();

            new Thread(version_post).start();
        } else {
            ShowUpdateDialog();
        }
    }

    private void KeepVersionCode() {
        // On an invalid reply or one without "version_code", the kept code and timestamp stay as
        // they were, so a later start asks again. The dialog check still runs with the old code.
        if (version_post.HasAValidResponse()) {
            JsonObject response = version_post.Response();

            if (response.has("version_code")) {
                session.VersionCode(response.get("version_code").getAsInt());
                // The timestamp is written only after a code arrived, so only a successful check
                // starts the one-hour wait.
                session.VersionCodeTimestamp(U.Timestamp());
            }
        }

        ShowUpdateDialog();
    }

    private void ShowUpdateDialog() {
        try {
            // The installed version code is read as a long and compared with the server's. Only a
            // strictly greater server code shows the update dialog, so equal codes show nothing.
            long version_code = PackageInfoCompat.getLongVersionCode(getPackageManager().getPackageInfo(getPackageName(), 0));

            if (session.VersionCode() > version_code) {
                U.CreateUpdateDialog(this).show();
            }
        } catch (PackageManager.NameNotFoundException ignored) { }
    }

    private void Logout() {
        // Same pattern as the version check, with a loading dialog that KeepLogout dismisses
        // first.
        http_post = new HttpPost(session.Zone(), new Handler(this));
        loading_dialog = U.CreateLoadingDialog(this);

        http_post.Logout(String.valueOf(session.ID()));

        loading_dialog.show();

        new Thread(http_post).start();
    }

    private void KeepLogout() {
        loading_dialog.dismiss();

        if (http_post.HasAValidResponse()) {
            JsonObject response = http_post.Response();

            if (response.has("ok")) {
                // The session is cleared only after the server answers "ok"; on an error or an
                // invalid reply the user stays signed in.
                session.SignOut();

                // Clearing the task keeps Back from returning to this screen.
                Intent login = new Intent(getApplicationContext(), LoginActivity.class);
                login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(login);

                finish();
            } else if (response.has("error")) {
                U.CreateMessageDialog(this, HttpPost.Message(response.get("error").getAsString())).show();
            }
        } else {
            U.CreateMessageDialog(this, HttpPost.Message(HttpPost.UNKNOWN_ERROR)).show();
        }
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        Bundle data = msg.getData();

        // Each request sets its own flag, so one message leads to at most one follow-up.
        if (data.getBoolean("Logout WAS EXECUTED")) {
            KeepLogout();
        } else if (data.getBoolean("GetVersionCode WAS EXECUTED")) {
            KeepVersionCode();
        }
        return false;
    }
}
