/*
 * Collects a birthdate and a new password, checks them on the device, then sends the activation on
 * a background thread through HttpPost, whose Handler calls back into this activity. When the
 * request ends, handleMessage gets a message flagged "ActivateAccount WAS EXECUTED" and
 * KeepActivation reads the reply. On "ok" it stores the birthdate in the session and opens
 * CentralActivity in a fresh task. On "error" it shows that error's mapped message, and on an
 * invalid reply it shows the unknown-error message.
 */
package cl.calretro.stockcheck.handlers;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;

/**
 * Activates an account on its first sign-in: the birthdate and a new password replace the default
 * one.
 */
public class BirthdateActivity extends AppCompatActivity implements Handler.Callback {

    /* INTERFACE ELEMENTS */

    private EditText et_birthdate;
    private EditText et_password;
    private EditText et_confirmation;

    /* VARIABLES */

    private String birthdate;

    /**
     * Set by ActivateAccount and read back by KeepActivation once the worker thread's message
     * arrives.
     */
    private HttpPost http_post;
    private AlertDialog loading_dialog;

    private Session session;

    /* NECESSARY METHODS */

    @Override
    protected void onCreate(Bundle saved_instance_state) {
        super.onCreate(saved_instance_state);
        setContentView(R.layout.activity_birthdate);

        setTitle(R.string.AB_Title);

        session = new Session(getApplicationContext());

        Initialize();
    }

    /* OTHER METHODS */

    private void Initialize() {
        et_birthdate = findViewById(R.id.ab_et_birthdate);
        et_password = findViewById(R.id.ab_et_password);
        et_confirmation = findViewById(R.id.ab_et_confirmation);

        Button b_save = findViewById(R.id.ab_b_save);

        U.HideKeyboardOnDone(this, et_confirmation, R.id.ab_rl);

        b_save.setOnClickListener(view -> {
            String typed_birthdate = et_birthdate.getText().toString();
            String password = et_password.getText().toString();
            String confirmation = et_confirmation.getText().toString();

            // Validation uses the text as typed; only a date that passed is reformatted by
            // U.FormatBirthdate before it is sent and kept.
            if (IsAllRight(typed_birthdate, password, confirmation)) {
                birthdate = U.FormatBirthdate(typed_birthdate);

                ActivateAccount(String.valueOf(session.ID()), birthdate, password);
            }
        });
    }

    /**
     * Checks run in order and only the first failure is shown.
     */
    private boolean IsAllRight(String birthdate, String password, String confirmation) {
        String ans;

        // Order matters: empty date, then invalid date (e.g. "31-2-1890"), then the password rules
        // shared with PasswordActivity, where a null answer means every check passed.
        if (birthdate.length() < 1) {
            ans = "Debe ingresar su Fecha de Nacimiento";
        } else if (U.IsNotAValidBirthdate(birthdate)) {
            ans = "La Fecha de Nacimiento no es válida";
        } else {
            ans = PasswordActivity.NewPasswordError(password, confirmation);
        }

        if (ans == null) {
            return true;
        }

        Toast.makeText(getApplicationContext(), U.FixSize(ans, 18), Toast.LENGTH_LONG).show();
        return false;
    }

    private void ActivateAccount(String id, String birthdate, String password) {
        // The Handler is made on the UI thread inside the click listener with this activity as
        // callback, so the reply is handled on that thread.
        http_post = new HttpPost(session.Zone(), new Handler(this));
        loading_dialog = U.CreateLoadingDialog(this);

        // The request is configured before the thread starts; the thread's run performs it.
        http_post.ActivateAccount(id, birthdate, password);

        // Shown before the thread starts so it is already up when the reply comes; KeepActivation
        // dismisses it.
        loading_dialog.show();

        new Thread(http_post).start();
    }

    private void KeepActivation() {
        // Dismissed before any branch, so success, an error reply and an invalid reply all close
        // it.
        loading_dialog.dismiss();

        if (http_post.HasAValidResponse()) {
            JsonObject response = http_post.Response();

            // A reply with neither "ok" nor "error" shows nothing and leaves the screen open.
            if (response.has("ok")) {
                session.Birthdate(birthdate);

                // Clearing the task keeps Back from returning to this screen.
                Intent central = new Intent(getApplicationContext(), CentralActivity.class);
                central.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(central);

                finish();
            } else if (response.has("error")) {
                U.CreateMessageDialog(this, HttpPost.Message(response.get("error").getAsString())).show();
            }
        } else {
            U.CreateMessageDialog(this, HttpPost.Message(HttpPost.UNKNOWN_ERROR)).show();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        U.ClearFocus(event, this, R.id.ab_rl);

        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // Only the activation flag leads to KeepActivation; returning false lets the Handler's own
        // handleMessage see the message too.
        if (msg.getData().getBoolean("ActivateAccount WAS EXECUTED")) {
            KeepActivation();
        }
        return false;
    }
}
