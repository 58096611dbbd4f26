/*
 * Signs a user in. The screen validates the RUN and password locally, then sends a Login request
 * through HttpPost on a worker thread while a loading dialog is shown. HttpPost posts its
 * completion Message to a Handler bound to this activity, and its handleMessage runs KeepLogin on
 * the main thread. A reply with an id is stored in Session together with the product list, and the
 * user moves on to BirthdateActivity or CentralActivity. An error code or an unreadable reply is
 * shown in a dialog instead, and a code passed in the launching Intent is shown at start as a
 * password notice.
 */
package cl.calretro.stockcheck.handlers;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import com.google.gson.JsonObject;

public class LoginActivity extends AppCompatActivity implements Handler.Callback {

    /* INTERFACE ELEMENTS */

    private EditText et_run;
    private EditText et_password;

    private Spinner s_zone;

    /* VARIABLES */

    private String zone;

    /**
     * Replaced on each attempt, and KeepLogin reads whichever instance was created last.
     */
    private HttpPost http_post;
    private AlertDialog loading_dialog;

    private Session session;

    /* NECESSARY METHODS */

    @Override
    protected void onCreate(Bundle saved_instance_state) {
        super.onCreate(saved_instance_state);
        setContentView(R.layout.activity_login);

        setTitle(R.string.app_full_name);

        session = new Session(getApplicationContext());

        Initialize();
    }

    /* OTHER METHODS */

    private void Initialize() {
        et_run = findViewById(R.id.al_et_run);
        et_password = findViewById(R.id.al_et_password);

        s_zone = findViewById(R.id.al_s_zone);

        TextView tv_forgotten_password = findViewById(R.id.al_tv_forgotten_password);

        Button b_enter = findViewById(R.id.al_b_enter);

        ArrayAdapter<CharSequence> adapter_zone = ArrayAdapter.createFromResource(this,
                R.array.Zonas, R.layout.spinner_item);
        adapter_zone.setDropDownViewResource(R.layout.spinner_dropdown_item);
        s_zone.setAdapter(adapter_zone);

        U.HideKeyboardOnDone(this, et_password, R.id.al_rl);

        tv_forgotten_password.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), RecoveryActivity.class);
            startActivity(intent);
        });

        b_enter.setOnClickListener(view -> {
            // Upper-casing before validation means a RUN typed with a lowercase letter is checked
            // and sent in uppercase.
            String run = et_run.getText().toString().toUpperCase();
            String password = et_password.getText().toString();

            if (IsAllRight(s_zone.getSelectedItemPosition(), run, password)) {
                // The zone is read only after validation passes and is converted by U.DataSource
                // from the spinner's text. It must be set before Login(), because HttpPost takes
                // it at construction.
                zone = U.DataSource(s_zone.getSelectedItem().toString());

                Login(run, password);
            }
        });

        // Absent on a normal launch, so getStringExtra returns null and ShowCode shows nothing.
        String code = getIntent().getStringExtra("code");

        ShowCode(code);
    }

    private boolean IsAllRight(int position, String run, String password) {
        String ans;

        // Checks run in order and only the first failing one is reported as a toast. For example,
        // a valid RUN with a 5-character password gives the invalid-password message.
        if (run.length() < 1) {
            ans = "Debe ingresar su RUN";
        } else if (U.IsNotAValidRun(run)) {
            ans = "El RUN no es válido";
        } else if (password.length() < 1) {
            ans = "Debe ingresar su Contraseña";
        } else if (password.length() < 6) {
            ans = "La Contraseña no es válida";
        } else {
            return true;
        }

        Toast.makeText(getApplicationContext(), U.FixSize(ans, 18), Toast.LENGTH_LONG).show();
        return false;
    }

    private void Login(String run, String password) {
        // The Handler is created here on the UI thread during the click, so handleMessage and
        // KeepLogin run on the UI thread and may touch views.
        http_post = new HttpPost(zone, new Handler(this));
        loading_dialog = U.CreateLoadingDialog(this);

        http_post.Login(run, password);

        // The dialog is shown before the thread starts, so it is already up when KeepLogin
        // dismisses it.
        loading_dialog.show();

        new Thread(http_post).start();
    }

    private void KeepLogin() {
        // Dismissed first so that every outcome, including a reply with neither id nor error,
        // leaves the screen usable.
        loading_dialog.dismiss();

        if (http_post.HasAValidResponse()) {
            JsonObject response = http_post.Response();

            if (response.has("id")) {
                // id, name, rbd and products are read without null checks. birthdate, extra_rbd,
                // establishment and extra may be JSON null, and then keep the defaults set here.
                int id = response.get("id").getAsInt();
                String name = response.get("name").getAsString();

                String birthdate = null;

                if (!response.get("birthdate").isJsonNull()) {
                    birthdate = response.get("birthdate").toString();
                }

                int rbd = response.get("rbd").getAsInt();

                int extra_rbd = 0;
                String establishment = null;
                String extra = null;

                if (!response.get("extra_rbd").isJsonNull()) {
                    extra_rbd = response.get("extra_rbd").getAsInt();
                }
                if (!response.get("establishment").isJsonNull()) {
                    establishment = response.get("establishment").toString();
                }
                if (!response.get("extra").isJsonNull()) {
                    extra = response.get("extra").toString();
                }

                session.SignIn(zone, id, name, birthdate, rbd, extra_rbd, establishment, extra);

                // The product list is kept as its JSON text, along with a timestamp of when it was
                // fetched.
                session.Products(response.get("products").toString());
                session.ProductsTimestamp(U.Timestamp());

                SpannableString text = U.FixSize("Has iniciado sesión", 18);
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();

                Dispatch();
            } else if (response.has("error")) {
                String error = response.get("error").getAsString();

                U.CreateMessageDialog(this, HttpPost.Message(error)).show();
            }
        } else {
            U.CreateMessageDialog(this, HttpPost.Message(HttpPost.UNKNOWN_ERROR)).show();
        }
    }

    private void Dispatch() {
        Intent next;

        // Users without a stored birthdate must provide it first
        boolean needs_birthdate = (session.Birthdate() == null);

        if (needs_birthdate) {
            next = new Intent(getApplicationContext(), BirthdateActivity.class);
        } else {
            next = new Intent(getApplicationContext(), CentralActivity.class);
        }

        // NEW_TASK with CLEAR_TASK removes this activity and everything under it, so Back from the
        // next screen does not return to login.
        next.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(next);

        finish();
    }

    private void ShowCode(String code) {
        // The default-password literal gets its own notice. Any other code is presented as a newly
        // generated password, inserted in bold through HTML.
        if (code != null) {
            Spanned text;

            if (code.equals("acmefood")) {
                String phrase = "Notamos que usted nunca ha iniciado sesión, así que su contraseña todavía es: <b>acmefood</b>";

                text = HtmlCompat.fromHtml(phrase, HtmlCompat.FROM_HTML_MODE_COMPACT);
            } else {
                String phrase = "Generamos una contraseña nueva para usted: <b>" + code + "</b><br><br>" +
                        "Anótela para que no se le olvide.<br><br>" +
                        "Luego de iniciar sesión, podrá cambiar esta contraseña desde la opción \"Cambiar Contraseña\".";

                text = HtmlCompat.fromHtml(phrase, HtmlCompat.FROM_HTML_MODE_COMPACT);
            }

            U.CreateMessageDialog(this, text).show();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each touch first goes to U.ClearFocus with the root layout, then to normal dispatch.
        U.ClearFocus(event, this, R.id.al_rl);

        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // Only the Login flag is acted on. Returning false lets the Handler's own handleMessage
        // run as well, and for a plain Handler that does nothing.
        if (msg.getData().getBoolean("Login" + " WAS EXECUTED")) {
            KeepLogin();
        }
        return false;
    }
}
