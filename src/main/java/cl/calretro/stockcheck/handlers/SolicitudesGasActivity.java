/*
 * Lists gas requests for one RBD, fetched with the isPending flag from the launching intent, and
 * opens a pending request for reception when it is tapped. Each start runs an HttpPost on a
 * background thread. Its reply comes back through handleMessage, and KeepSolicitudesGas turns it
 * into AbastecimientoGas objects shown by a RecyclerView adapter. The adapter and onItemClick
 * share the list field, so a position the adapter reports indexes the same list.
 */
package cl.calretro.stockcheck.handlers;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cl.calretro.stockcheck.handlers.adapter.AbastecimientoGasAdapter;
import cl.calretro.stockcheck.handlers.adapter.RecyclerInterface;
import cl.calretro.stockcheck.handlers.model.AbastecimientoGas;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class SolicitudesGasActivity extends AppCompatActivity implements RecyclerInterface, Handler.Callback {

    private AlertDialog loading_dialog;

    /**
     * Null until a reply with at least one request arrives; each later reply replaces it with a
     * new list.
     */
    List<AbastecimientoGas> list = null;
    private Session session;
    private HttpPost http_post;
    private boolean isPending;
    private int rbd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitudes_gas);

        ActionBar bar = getSupportActionBar();
        if (bar != null) bar.setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.SolicitudGas_Title);

        session = new Session(getApplicationContext());
        // Both extras are required: getExtras() returns null when the intent carries none, and
        // then this line throws.
        isPending = getIntent().getExtras().getBoolean("isPending");
        rbd = getIntent().getExtras().getInt("rbd");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // This refetches on every start, so returning from RecepcionGasActivity reloads the list
        // and installs a new adapter. A start while the previous request is still loading waits
        // for that one.
        getSolicitudesGas();
    }

    private void getSolicitudesGas() {

        // Skips the request while the previous one's loading dialog is still up.
        if (loading_dialog != null && loading_dialog.isShowing()) return;
        http_post = new HttpPost(session.Zone(), new Handler(this));
        loading_dialog = U.CreateLoadingDialog(this);
        http_post.getSolicitudesGas(rbd, isPending);
        loading_dialog.show();
        new Thread(http_post).start();
    }

    private void KeepSolicitudesGas() {

        loading_dialog.dismiss();

        if (http_post.HasAValidResponse()) {

            JsonObject response = http_post.Response();

            // An invalid response or one without "gas" only dismisses the dialog and leaves the
            // current list as it was.
            if (response.has("gas")) {

                JsonArray array = response.getAsJsonArray("gas");

                if (array != null && array.size() > 0) {

                    list = new ArrayList<>();

                    for (JsonElement element : array) {

                        JsonObject obj = element.getAsJsonObject();

                        // Every field must be present with the right type, or the Gson getter
                        // throws; the created date is reformatted before it is stored.
                        AbastecimientoGas abastecimiento = new AbastecimientoGas(obj.get("id").getAsInt(), obj.get("rbd").getAsInt(), obj.get("name_establishment").getAsString(), obj.get("name_supervisor").getAsString(), U.convertDateFormat(obj.get("created").getAsString()), obj.get("type_gas").getAsInt());

                        list.add(abastecimiento);
                    }

                   setRecyclerView();

                } else {
                    // An empty array closes the screen; the toast uses the application context, so
                    // it still shows after finish.
                    finish();
                    Toast.makeText(getApplicationContext(), U.FixSize("No Existen Solicitudes para esta Zona", 18), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void setRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // Tells the RecyclerView that changes to its items won't change its own size.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new AbastecimientoGasAdapter(this, list, this));
    }

    @Override
    public void onItemClick(int position) {

        // Only pending requests can be opened; in the other mode taps do nothing.
        if (!isPending) return;

        AbastecimientoGas abastecimiento = list.get(position);
        Intent intent = new Intent(SolicitudesGasActivity.this, RecepcionGasActivity.class);
        // The tapped request is passed whole under the "CustomObject" extra.
        intent.putExtra("CustomObject", abastecimiento);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        // Only the list request's flag is handled and other messages are ignored; returning false
        // lets the Handler run its own handleMessage too.
        if (message.getData().getBoolean("getSolicitudesGas WAS EXECUTED")) KeepSolicitudesGas();
        return false;
    }
}
