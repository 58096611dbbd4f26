/*
 * Lets a signed-in user change their password. The form checks the current password and the new
 * one with its confirmation, then sends ChangePassword through HttpPost on a worker thread, using
 * the zone and id held in Session. The completion Message arrives through a Handler bound to this
 * activity, and KeepPassword closes the screen on success or shows the server's error in a dialog.
 */
package cl.calretro.stockcheck.handlers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;

public class PasswordActivity extends AppCompatActivity implements Handler.Callback {

    /* INTERFACE ELEMENTS */

    private EditText et_old_password;
    private EditText et_new_password;
    private EditText et_confirmation;

    /* VARIABLES */

    private HttpPost http_post;
    private AlertDialog loading_dialog;

    private Session session;

    /* NECESSARY METHODS */

    @Override
    protected void onCreate(Bundle saved_instance_state) {
        super.onCreate(saved_instance_state);
        setContentView(R.layout.activity_password);

        // The Up arrow is enabled only when an action bar exists, and onOptionsItemSelected treats
        // it as Back.
        ActionBar action_bar = getSupportActionBar();
        if (action_bar != null) {
            action_bar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(R.string.AP_Title);

        session = new Session(getApplicationContext());

        Initialize();
    }

    /* OTHER METHODS */

    private void Initialize() {
        et_old_password = findViewById(R.id.ap_et_old_password);
        et_new_password = findViewById(R.id.ap_et_new_password);
        et_confirmation = findViewById(R.id.ap_et_confirmation);

        Button b_save = findViewById(R.id.ap_b_save);

        U.HideKeyboardOnDone(this, et_confirmation, R.id.ap_rl);

        b_save.setOnClickListener(view -> {
            String oldPassword = et_old_password.getText().toString();
            String newPassword = et_new_password.getText().toString();
            String confirmation = et_confirmation.getText().toString();

            if (IsAllRight(oldPassword, newPassword, confirmation)) {
                // The id is sent as text, so a session id of 15 becomes "15".
                ChangePassword(String.valueOf(session.ID()), oldPassword, newPassword);
            }
        });
    }

    /**
     * Checks run in order and only the first failure is shown.
     */
    private boolean IsAllRight(String oldPassword, String newPassword, String confirmation) {
        String ans;

        // The current password gets only length checks here, and whether it is correct is left to
        // the server's reply.
        if (oldPassword.length() < 1) {
            ans = "Debe ingresar su Contraseña Actual";
        } else if (oldPassword.length() < 6) {
            ans = "La Contraseña Actual no es válida";
        } else {
            ans = NewPasswordError(newPassword, confirmation);
        }

        if (ans == null) {
            return true;
        }

        Toast.makeText(getApplicationContext(), U.FixSize(ans, 18), Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * The rules of a new password, shared with BirthdateActivity: at least 6 characters, not
     * "acmefood" (the value LoginActivity treats as a never-used password) and equal to the
     * confirmation. Returns the first rule broken, or null when there is none.
     */
    static String NewPasswordError(String newPassword, String confirmation) {
        // For example, "abc12" fails the length rule. "abc123" with confirmation "abc124" passes
        // the length rules but fails the match rule.
        if (newPassword.length() < 1) {
            return "Debe ingresar su Contraseña Nueva";
        } else if (newPassword.length() < 6) {
            return "La Contraseña Nueva debe tener al menos 6 letras y números";
        } else if (newPassword.equals("acmefood")) {
            return "La Contraseña Nueva no puede ser \"acmefood\"";
        } else if (!newPassword.equals(confirmation)) {
            return "Las Contraseñas Nuevas no coinciden";
        }
        return null;
    }

    private void ChangePassword(String id, String oldPassword, String newPassword) {
        // The Handler is created on the UI thread during the click, so KeepPassword runs there and
        // may show dialogs.
        http_post = new HttpPost(session.Zone(), new Handler(this));
        loading_dialog = U.CreateLoadingDialog(this);

        http_post.ChangePassword(id, oldPassword, newPassword);

        loading_dialog.show();

        new Thread(http_post).start();
    }

    private void KeepPassword() {
        // Dismissed first so that every outcome, including a reply with neither ok nor error,
        // leaves the form usable.
        loading_dialog.dismiss();

        if (http_post.HasAValidResponse()) {
            JsonObject response = http_post.Response();

            // Any reply carrying an "ok" member counts as success, whatever its value. The toast
            // stays on screen after the activity closes.
            if (response.has("ok")) {
                SpannableString text = U.FixSize("La contraseña ha sido cambiada", 18);
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();

                finish();
            } else if (response.has("error")) {
                String error = response.get("error").getAsString();

                U.CreateMessageDialog(this, HttpPost.Message(error)).show();
            }
        } else {
            // Reached when the call failed, the status was not 2xx, or the body was not a JSON
            // object.
            U.CreateMessageDialog(this, HttpPost.Message(HttpPost.UNKNOWN_ERROR)).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Applies the same focus clearing as the login screen, against this layout's root.
        U.ClearFocus(event, this, R.id.ap_rl);

        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // Only the ChangePassword flag is acted on.
        if (msg.getData().getBoolean("ChangePassword" + " WAS EXECUTED")) {
            KeepPassword();
        }
        return false;
    }
}
