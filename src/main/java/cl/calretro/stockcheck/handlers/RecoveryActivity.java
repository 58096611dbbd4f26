/*
 * Lets a user recover a password by zone, RUN and birthdate. The send click validates the inputs
 * with IsAllRight, then RecoverPassword posts them through an HttpPost on a new thread. HttpPost's
 * Handler calls handleMessage on the main thread, which passes control to KeepPassword. A reply
 * carrying "code" restarts the app at LoginActivity with that code; an "error" reply or a failed
 * request shows a message dialog.
 */
package cl.calretro.stockcheck.handlers;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;

public class RecoveryActivity extends AppCompatActivity implements Handler.Callback {

    private AlertDialog loading_dialog;
    private HttpPost http_post;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recovery);

        ActionBar action_bar = getSupportActionBar();
        if (action_bar != null) { action_bar.setDisplayHomeAsUpEnabled(true); }
        setTitle(R.string.AR_Title);
        Initialize();
    }

    private void Initialize() {
        Spinner s_zone = findViewById(R.id.ar_s_zone);
        EditText et_run = findViewById(R.id.ar_et_run);
        EditText et_birthdate = findViewById(R.id.ar_et_birthdate);
        Button b_send = findViewById(R.id.ar_b_send);

        // Items come from the Zonas array; IsAllRight treats position 0 as no choice.
        ArrayAdapter<CharSequence> aa_zone = ArrayAdapter.createFromResource(this, R.array.Zonas, R.layout.spinner_item);
        aa_zone.setDropDownViewResource(R.layout.spinner_dropdown_item);
        s_zone.setAdapter(aa_zone);
        U.HideKeyboardOnDone(this, et_birthdate, R.id.ar_rl);

        b_send.setOnClickListener(v -> {
            // The RUN is uppercased before both validation and sending.
            String run = et_run.getText().toString().toUpperCase();
            String bdate = et_birthdate.getText().toString();
            if (IsAllRight(s_zone.getSelectedItemPosition(), run, bdate)) {
                // The zone sent is derived from the selected item's text, not its position; the
                // birthdate is checked as entered and only reformatted for the request.
                String zone = U.DataSource(s_zone.getSelectedItem().toString());
                bdate = U.FormatBirthdate(bdate);
                RecoverPassword(zone, run, bdate);
            }
        });
    }

    private boolean IsAllRight(int position_zone, String run, String birthdate) {
        String message;
        // Checks run in order and only the first failing message is shown.
        if (position_zone == 0) {
            message = "Debe seleccionar su Zona";
        } else if (run.length() < 1) {
            message = "Debe ingresar su RUN";
        } else if (U.IsNotAValidRun(run)) {
            message = "El RUN no es válido";
        } else if (birthdate.length() < 1) {
            message = "Debe ingresar su Fecha de Nacimiento";
        } else if (U.IsNotAValidBirthdate(birthdate)) {
            message = "La Fecha de Nacimiento no es válida";
        } else {
            return true;
        }
        Toast.makeText(getApplicationContext(),
                U.FixSize(message, 18), Toast.LENGTH_LONG).show();
        return false;
    }

    private void RecoverPassword(String zone, String run, String birthdate) {
        // The request goes to the zone picked on this screen.
        http_post = new HttpPost(zone, new Handler(this));
        loading_dialog = U.CreateLoadingDialog(this);
        http_post.RecoverPassword(run, birthdate);
        loading_dialog.show();
        new Thread(http_post).start();
    }

    private void KeepPassword() {
        loading_dialog.dismiss();
        if (http_post.HasAValidResponse()) {
            JsonObject response = http_post.Response();
            if (response.has("code")) {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                // These flags clear the whole back stack, so LoginActivity starts in a fresh task
                // and back from it will not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("code", response.get("code").getAsString());
                startActivity(intent);
                finish();
            } else if (response.has("error")) {
                U.CreateMessageDialog(this, HttpPost.Message(response.get("error").getAsString())).show();
            }
        } else {
            U.CreateMessageDialog(this, HttpPost.Message(HttpPost.UNKNOWN_ERROR)).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves like the back button; the super call still runs afterwards.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // U.ClearFocus sees every touch before normal dispatch reaches any view.
        U.ClearFocus(event, this, R.id.ar_rl);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        Bundle bundle = msg.getData();
        // Only the RecoverPassword completion flag is acted on; returning false leaves the
        // Handler's own handling in place.
        if (bundle.getBoolean("RecoverPassword WAS EXECUTED")) {
            KeepPassword();
        }
        return false;
    }

}
