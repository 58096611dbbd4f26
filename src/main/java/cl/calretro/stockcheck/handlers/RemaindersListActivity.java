/*
 * Shows the inventory records of one establishment and lets the user delete those marked
 * deletable. On each start, an HttpPost request runs on its own thread. Its reply comes back on
 * the main thread through handleMessage, which checks a flag in the message data and hands off to
 * KeepRemainders for the list or to KeepRemainder for a deletion. Listing clears the earlier
 * tables, then stacks one inflated table per record, each placed below the one before. A delete
 * button opens a confirmation dialog whose yes choice sends the delete request, and a successful
 * delete closes the screen.
 */
package cl.calretro.stockcheck.handlers;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;

import java.util.ArrayList;

public class RemaindersListActivity extends AppCompatActivity implements Handler.Callback {

    /**
     * Shared by both requests: it is created for each request and dismissed when that reply is
     * handled, and while it shows, GetRemainders sends nothing.
     */
    private AlertDialog loading_dialog;
    /**
     * Set in Initialize from the intent's "key" extra; onStart reads its ID, so Initialize has to
     * run first, which onCreate ensures.
     */
    private Establishment establishment;
    private Session session;
    /**
     * Holds the request most recently started; the Keep methods read its response, so a newer
     * request replaces the one they would otherwise read.
     */
    private HttpPost http_post;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remainders_list);

        ActionBar bar = getSupportActionBar();
        if (bar != null) bar.setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.ARL_Title);

        session = new Session(getApplicationContext());

        Initialize();
    }

    private void Initialize() {

        String key = getIntent().getStringExtra("key");
        // A key of exactly "E1" selects the session's main establishment and any other value
        // selects the extra one; a missing extra leaves key null and equals throws.
        establishment = key.equals("E1") ? Establishment.FromJson(session.Establishment()) : Establishment.FromJson(session.ExtraEstablishment());

        TextView tv_name = findViewById(R.id.arl_tv_name);
        TextView tv_rbd_commune = findViewById(R.id.arl_tv_rbd_commune);

        tv_name.setText(establishment.Name());
        tv_rbd_commune.setText(establishment.RBDCommune());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, so the list is requested again each time the screen comes back
        // into view, unless the previous request is still loading.
        GetRemainders(String.valueOf(establishment.ID()));
    }

    private void GetRemainders(String establishment) {
        // Returns early while the loading dialog is up, so a start during a pending list request
        // sends no second request.
        if (loading_dialog != null && loading_dialog.isShowing()) return;
        // The Handler is built here on the main thread, so the reply is delivered on that thread
        // and can touch views.
        http_post = new HttpPost(session.Zone(), new Handler(this));
        loading_dialog = U.CreateLoadingDialog(this);
        http_post.GetRemainders(establishment);
        loading_dialog.show();
        new Thread(http_post).start();
    }

    private void KeepRemainders() {

        loading_dialog.dismiss();

        // A later start lists again, so the tables and message of the previous list go first; the
        // layout's own three views stay.
        RelativeLayout rl = findViewById(R.id.arl_rl);
        // On the first list only the three layout views exist, so the count is 0 and nothing is
        // removed.
        rl.removeViews(3, rl.getChildCount() - 3);
        findViewById(R.id.arl_tv_error).setVisibility(View.GONE);

        if (http_post.HasAValidResponse()) {
            JsonObject response = http_post.Response();
            // A valid response with neither "success" nor "error" leaves the screen empty, with
            // the error text hidden.
            if (response.has("success")) {
                BuildRemaindersList(Remainder.ListFromJson(response.get("remainders").toString()));
            }
            else if (response.has("error")) BuildErrorMessage(HttpPost.Message(response.get("error").getAsString()));
        }
        else BuildErrorMessage(HttpPost.Message(HttpPost.UNKNOWN_ERROR));
    }

    private void BuildRemaindersList(ArrayList<Remainder> remainders) {

        // An empty list shows a text in place of tables.
        if (remainders.isEmpty()) BuildErrorMessage(getString(R.string.Sin_inventarios));

        else {

            // Each table goes below the previous one. For records with IDs 4 and 9, table 4 sits
            // below the commune text and table 9 below table 4, because BuildRemainder returns the
            // ID it just used.
            int anchor = R.id.arl_tv_rbd_commune;
            for (Remainder remainder: remainders) anchor = BuildRemainder(remainder, anchor);
        }
    }

    private void BuildErrorMessage(String message) {

        TextView tv_error = findViewById(R.id.arl_tv_error);
        tv_error.setText(message);
        tv_error.setVisibility(View.VISIBLE);
    }

    private int BuildRemainder(Remainder remainder, int anchor) {

        // Inflated without a parent; the RelativeLayout params set below take effect once it is
        // added to arl_rl.
        TableLayout table_remainder = (TableLayout)getLayoutInflater().inflate(R.layout.remainder, null);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, anchor);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        int side = U.DpToPx(this, 10);
        params.setMargins(side, 0, side, U.DpToPx(this, 25));
        table_remainder.setLayoutParams(params);

        int id = remainder.ID();
        // The record's ID doubles as the view ID, so the next table can anchor BELOW it.
        table_remainder.setId(id);

        String aux = "INVENTARIO " + remainder.Unit();
        // The three header texts are found by tag inside the inflated table.
        TextView tv = table_remainder.findViewWithTag("Unit");
        tv.setText(aux);

        aux = "REGISTRADO: " + DDMMYYYY(remainder.Dated());
        tv = table_remainder.findViewWithTag("Dated");
        tv.setText(aux);

        aux = "VÁLIDO HASTA: " + DDMMYYYY(remainder.Expiration());
        tv = table_remainder.findViewWithTag("Expiration");
        tv.setText(aux);

        ArrayList<Leftover> leftovers = remainder.Leftovers();
        // One two-cell row per leftover is appended after the header rows, and only deletable
        // records get the button row after them.
        for (Leftover leftover: leftovers) table_remainder.addView(BuildLeftover(leftover));

        if (remainder.Deleteable()) table_remainder.addView(BuildDeleteButton(remainder.ID()));

        RelativeLayout rl = findViewById(R.id.arl_rl);
        rl.addView(table_remainder);

        return id;
    }

    /**
     * Expects text that starts with a hyphen-joined year-month-day date. It keeps the first 10
     * characters and returns the three pieces reversed as day-month-year; shorter text or fewer
     * than three pieces throws.
     */
    private String DDMMYYYY(String date) {

        date = date.substring(0, 10);
        String[] pieces = date.split("-");

        return pieces[2] + "-" + pieces[1] + "-" + pieces[0];
    }

    /**
     * Builds one row with the name on the left and the amount centered beside it, both in dark
     * text.
     */
    private TableRow BuildLeftover(Leftover leftover) {

        TableRow tr = new TableRow(this);
        tr.setGravity(Gravity.CENTER_VERTICAL);

        int side = U.DpToPx(this, 7);
        int end = U.DpToPx(this, 15);

        TextView tv_name = new TextView(this);
        tv_name.setText(leftover.Name());
        tv_name.setTextSize(16);
        tv_name.setTextColor(0xFF212121);
        tv_name.setPadding(U.DpToPx(this, 11), side, 0, side);
        tr.addView(tv_name);

        TextView tv_amount = new TextView(this);
        tv_amount.setText(leftover.Amount());
        tv_amount.setTextSize(19);
        tv_amount.setTextColor(0xFF212121);
        tv_amount.setPadding(end, side, end, side);
        tv_amount.setGravity(Gravity.CENTER);
        tr.addView(tv_amount);

        return tr;
    }

    private TableRow BuildDeleteButton(final int id) {

        TableRow tr = new TableRow(this);

        Button btn = new Button(this);
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        int side = U.DpToPx(this, 25);
        int vertical = U.DpToPx(this, 5);
        params.setMargins(side, vertical, side, vertical);
        // A span of 2 lets the button take both columns used by the leftover rows.
        params.span = 2;
        btn.setLayoutParams(params);
        btn.setText(R.string.ELIMINAR);
        btn.setTextSize(18);
        btn.setTextColor(0xFFFFFFFF);
        btn.setTypeface(btn.getTypeface(), Typeface.BOLD);
        // MULTIPLY tints the button's default background pink instead of replacing it.
        btn.getBackground().setColorFilter(0xFFF06292, PorterDuff.Mode.MULTIPLY);
        btn.setOnClickListener(view -> CreateConfirmationDialog(id).show());
        tr.addView(btn);

        return tr;
    }

    private AlertDialog CreateConfirmationDialog(int id) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog closes only through its NO or SI button.
        builder.setCancelable(false).setTitle(U.FixSize(getString(R.string.ARL_DC_Title), 20)).setMessage(U.FixSize(getString(R.string.ARL_DC_Message), 18));
        builder.setNegativeButton(U.FixSize(getString(R.string.NO), 18), (dialogInterface, i) -> dialogInterface.dismiss());
        builder.setPositiveButton(U.FixSize(getString(R.string.SI), 18), (dialogInterface, i) -> {
            dialogInterface.dismiss();
            // The dialog is dismissed first, then the delete request starts with the ID captured
            // when the button was built.
            DeleteRemainder(String.valueOf(id));
        });
        return builder.create();
    }

    /**
     * Starts the delete request the same way GetRemainders starts the list, without the check for
     * a showing dialog; its reply reaches KeepRemainder through handleMessage.
     */
    private void DeleteRemainder(String remainder) {

        http_post = new HttpPost(session.Zone(), new Handler(this));
        loading_dialog = U.CreateLoadingDialog(this);
        http_post.DeleteRemainder(remainder);
        loading_dialog.show();
        new Thread(http_post).start();
    }

    private void KeepRemainder() {

        loading_dialog.dismiss();

        if (http_post.HasAValidResponse()) {

            JsonObject response = http_post.Response();
            if (response.has("success")) {
                // On success a toast shows and the screen closes; on error a dialog shows and the
                // list stays.
                Toast.makeText(getApplicationContext(), U.FixSize("Los datos han sido eliminados", 18), Toast.LENGTH_LONG).show();
                finish();
            }
            else if (response.has("error")) U.CreateMessageDialog(this, HttpPost.Message(response.get("error").getAsString())).show();
        }
        else U.CreateMessageDialog(this, HttpPost.Message(HttpPost.UNKNOWN_ERROR)).show();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The action bar's up arrow acts like the back key.
        if (item.getItemId() == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        // HttpPost is expected to set one of these booleans in the message data; a message
        // carrying neither is ignored.
        if (message.getData().getBoolean("GetRemainders WAS EXECUTED")) KeepRemainders();
        else if (message.getData().getBoolean("DeleteRemainder WAS EXECUTED")) KeepRemainder();
        // Returning false lets the Handler also run its own handleMessage.
        return false;
    }
}
