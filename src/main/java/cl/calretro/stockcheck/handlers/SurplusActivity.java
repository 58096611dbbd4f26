package cl.calretro.stockcheck.handlers;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 *
 * @description
 * <p>
 *     Esta clase trabaja con el registro de la información de lo recogido en terreno
 *     en un establecimiento combinando el uso de ActionBar y TableLayout.
 * </p>
 *
 */

public class SurplusActivity extends AppCompatActivity implements Handler.Callback {

    /**
     * Holds the stored establishments, product list, zone and user ID that this screen reads; it
     * must be created before Initialize runs.
     */
    private Session session;

    /**
     * One request at a time: GetProducts and SaveSurplus both overwrite http_post and
     * loading_dialog, and KeepProducts and KeepSurplus read whichever request was assigned last.
     */
    private HttpPost http_post;
    private AlertDialog loading_dialog;

    /**
     * Read by each new product row; KeepProducts replaces it with a refreshed list.
     */
    private ArrayList<Product> products;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_surplus);

        ActionBar ab = getSupportActionBar();
        if(ab != null) ab.setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.SA_Title);

        session = new Session(getApplicationContext());

        Initialize();
    }

    /**
     * <p>
     *     Método encargado de configurar los controles antes del registro.
     * </p>
     */

    private void Initialize(){
        // This may start a background refresh. The list read below is whatever the session held at
        // this moment, and KeepProducts replaces it when a refresh arrives.
        GetProducts();

        Establishment establishment;

        // The "key" extra must be present: "E1" selects the main establishment and any other value
        // selects the extra one. A missing extra makes this call throw.
        if(getIntent().getStringExtra("key").equals("E1")){
            establishment = Establishment.FromJson(session.Establishment());
        } else {
            establishment = Establishment.FromJson(session.ExtraEstablishment());
        }

        products = Product.ListFromJson(session.Products());

        TextView tv_name = findViewById(R.id.sa_tv_name);
        TextView tv_rbd_commune = findViewById(R.id.sa_tv_rbd_commune);
        TextView tv_date = findViewById(R.id.sa_tv_date);
        Button b_add = findViewById(R.id.sa_b_add);
        ImageView iv_validity = findViewById(R.id.sa_iv_validity);
        Spinner s_validity = findViewById(R.id.sa_s_validity);
        ImageView iv_unit = findViewById(R.id.sa_iv_unit);
        Spinner s_unit = findViewById(R.id.sa_s_unit);
        Button b_save = findViewById(R.id.sa_b_save);

        tv_name.setText(establishment.Name());
        tv_rbd_commune.setText(establishment.RBDCommune());
        tv_date.setText(U.CompleteDate());

        //Se agrega una fila a la tabla para hacer la primera anotación

        b_add.setOnClickListener(view -> AddProductRow(products));

        //Un diálogo con información sobre el período de validez

        iv_validity.setOnClickListener(view -> U.CreateMessageDialog(SurplusActivity.this, getString(R.string.Help_PDV)).show());

        //Un diálogo con información sobre la unidad de origen

        iv_unit.setOnClickListener(view -> U.CreateMessageDialog(SurplusActivity.this, getString(R.string.Help_UDO)).show());

        //Se asignan los valores para el Validity Period Spinner

        ArrayAdapter<CharSequence> validity_adapter = ArrayAdapter.createFromResource(SurplusActivity.this, R.array.Periodos, R.layout.spinner_item);
        validity_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        s_validity.setAdapter(validity_adapter);

        //Se asignan los valores para el Source Unit Spinner

        ArrayAdapter<CharSequence> unit_adapter = ArrayAdapter.createFromResource(SurplusActivity.this, R.array.Unidades, R.layout.spinner_item);
        unit_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        s_unit.setAdapter(unit_adapter);

        // Spinner positions are read at click time. Position 0 counts as "nothing selected" in
        // IsAllRight.
        b_save.setOnClickListener(view -> {
            if(IsAllRight(s_validity.getSelectedItemPosition(), s_unit.getSelectedItemPosition())){
                SaveSurplus(s_validity.getSelectedItemPosition(), s_unit.getSelectedItemPosition(), establishment.RBD(), establishment.ID(), session.ID());
            }
        });
    }

    /**
     * <p>
     *     Método que verifica que se hayan llenados los detalles necesarios para el registro.
     * </p>
     *
     * @param validity : Tiempo de validez para un producto en terreno.
     * @param unit     : Unidad de origen de un producto en terreno.
     * @return True or false.
     */

    private boolean IsAllRight(int validity, int unit){
        // Returns true only when at least one row has a chosen product and an amount above zero,
        // and both spinners are past position 0. The checks run in that order, so only the first
        // failure is shown. Children 0 and 1 of the table are skipped; rows added by AddProductRow
        // start at index 2.
        TableLayout tl_products = findViewById(R.id.sa_tl_products);

        boolean not_filled = true;

        for(int i = 2; i < tl_products.getChildCount(); i++){
            TableRow row  = (TableRow) tl_products.getChildAt(i);
            TextView tv_name = (TextView) row.getChildAt(0);
            // The amount field accepts digits only, up to 4 characters, so parseInt stays within
            // 0–9999.
            String amount = ((EditText) row.getChildAt(1)).getText().toString();

            /*
             * Si la tabla contiene al menos un producto completamente llenado, termina
             * el ciclo y "aprueba" el proceso.
             */

            if(tv_name.getTag().equals("filled") && amount.length() > 0 && Integer.parseInt(amount) > 0){
                not_filled = false;
                break;
            }
        }

        if(not_filled){
            Toast.makeText(getApplicationContext(), U.FixSize("Debe agregar al menos un Producto",18), Toast.LENGTH_LONG).show();
            return false;
        }

        if(validity == 0){
            Toast.makeText(getApplicationContext(), U.FixSize("Debe seleccionar el Período de Validez",18), Toast.LENGTH_LONG).show();
            return false;
        }

        if(unit == 0){
            Toast.makeText(getApplicationContext(), U.FixSize("Debe seleccionar la Unidad de Origen",18), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * <p>
     *     Método encargado de guardar el registro en una base de datos externa.
     * </p>
     *
     * @param validity         : Tiempo de validez para un producto en terreno.
     * @param unit             : Unidad de origen de un producto en terreno.
     * @param rbd              : Rol base de datos para un establecimiento.
     * @param establishment_id : ID del establecimiento en la aplicación.
     * @param handler_id       : Identificación del usuario.
     */

    private void SaveSurplus(int validity, int unit, int rbd, int establishment_id, int handler_id){
        // This uses the same row filter as IsAllRight. Rows without a chosen product, or with an
        // empty or zero amount, are left out without notice. Two rows with the same product
        // produce two entries.
        JsonArray products = new JsonArray();
        TableLayout tl_products = findViewById(R.id.sa_tl_products);

        for(int i = 2; i < tl_products.getChildCount(); i++){
            TableRow row  = (TableRow) tl_products.getChildAt(i);
            TextView tv_name = (TextView) row.getChildAt(0);
            String amount = ((EditText) row.getChildAt(1)).getText().toString();

            //Se agregan los productos que tengan al menos un registro del mismo

            if(tv_name.getTag().equals("filled") && amount.length() > 0 && Integer.parseInt(amount) > 0){
                JsonObject product = new JsonObject();
                product.addProperty("amount", Integer.parseInt(amount));
                // The product ID travels as the view ID, which the item click listener in
                // AddProductRow set on the name field.
                product.addProperty("product_id", tv_name.getId());

                products.add(product);
            }
        }

        JsonObject json = new JsonObject();
        // "products" is sent as a JSON string, not a nested array, e.g.
        // "[{\"amount\":3,\"product_id\":12}]", so the receiver must parse it a second time.
        json.addProperty("products", products.toString());
        json.addProperty("validity", validity);
        json.addProperty("unit", unit);
        json.addProperty("rbd", rbd);
        json.addProperty("establishment_id", establishment_id);
        json.addProperty("handler_id", handler_id);

        // The Handler is built on the UI thread, so handleMessage and KeepSurplus run there and
        // not on the worker thread.
        http_post = new HttpPost(session.Zone(), new Handler(SurplusActivity.this));
        loading_dialog = U.CreateLoadingDialog(SurplusActivity.this);

        // The request must be configured before the thread starts, because the thread runs
        // http_post itself.
        http_post.SaveSurplus(json.toString());
        // The dialog cannot be cancelled, which blocks a second tap on save until KeepSurplus
        // dismisses it.
        loading_dialog.show();

        new Thread(http_post).start();
    }

    /**
     * <p>
     *     Método que lidia con el mensaje recibido por la base de datos externa
     *     sobre el registro de una recogida en terreno.
     * </p>
     */

    private void KeepSurplus(){
        // The dialog is dismissed first so that every outcome below leaves the screen usable.
        loading_dialog.dismiss();

        if(http_post.HasAValidResponse()){
            JsonObject json = http_post.Response();

            // "success" closes the screen. "error" shows the text mapped by HttpPost.Message. A
            // valid response with neither key shows nothing and keeps the screen open.
            if(json.has("success")){
                SpannableString ss = U.FixSize("Los datos han sido guardados", 18);
                Toast.makeText(getApplicationContext(), ss, Toast.LENGTH_LONG).show();
                finish();
            } else if(json.has("error")){
                U.CreateMessageDialog(this, HttpPost.Message(json.get("error").getAsString())).show();
            }
        } else {
            U.CreateMessageDialog(this, HttpPost.Message(HttpPost.UNKNOWN_ERROR)).show();
        }
    }

    /**
     * <p>
     *     Método para completar los detalles de la recogida (Nombre del producto
     *     y su cantidad) por cada producto separado en la TableView para la misma.
     * </p>
     *
     * @param products : Una lista de todos los productos registrados en la base de datos.
     */

    private void AddProductRow(ArrayList<Product> products){
        // Child order is part of the contract: 0 is the name field, 1 the amount, 2 the remove
        // button. IsAllRight and SaveSurplus read rows by these positions.
        TableLayout tl_products = findViewById(R.id.sa_tl_products);

        TableRow row = new TableRow(SurplusActivity.this);
        row.setGravity(Gravity.CENTER_VERTICAL);

        //Product's Name

        AutoCompleteTextView actv = new AutoCompleteTextView(SurplusActivity.this);
        EditText et_amount = new EditText(this);
        Button b_remove = new Button(SurplusActivity.this);

        //Se configura el texto en la búsqueda del producto

        actv.setHint("  Buscar...");
        // The tag stays "empty" until a suggestion is picked. Typed text alone never makes a row
        // count.
        actv.setTag("empty");
        actv.setTextSize(16);
        actv.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        actv.setSingleLine(true);
        actv.setBackgroundColor(Color.TRANSPARENT);
        // Suggestions appear only after 3 typed characters.
        actv.setThreshold(3);
        int tlia_padding = U.DpToPx(SurplusActivity.this, 10);
        int tlia_padding_right = U.DpToPx(SurplusActivity.this, 6);
        actv.setPadding(tlia_padding, tlia_padding, tlia_padding_right, tlia_padding);
        actv.setImeOptions(EditorInfo.IME_ACTION_DONE);
        actv.setDropDownWidth(U.DpToPx(SurplusActivity.this, 320));
        actv.setAdapter(AdapterForProducts(products));

        actv.setOnItemClickListener((adapterView, view, i, l) -> {
            // After a pick, the field is locked so its text cannot drift from the product ID
            // stored below. A long press is the only way back to editing.
            actv.setTag("filled");
            actv.setSingleLine(false);
            actv.setCursorVisible(false);
            actv.setFocusable(false);

            Product product = (Product) adapterView.getItemAtPosition(i);

            // A long press later resets the tag but not this ID. The "empty" tag is what keeps the
            // old ID from being sent.
            actv.setId(product.ID());

            et_amount.requestFocus();
        });

        //Cuando se mantiene presionado, se restaura el texto "Buscar..."

        actv.setOnLongClickListener(view -> {
            actv.setTag("empty");
            actv.setText(null);
            actv.setSingleLine(true);
            actv.setCursorVisible(true);
            // This makes the field focusable again, undoing the lock applied on selection.
            actv.setFocusableInTouchMode(true);

            return true;
        });

        // On losing focus, text that was typed but never picked is cleared, so a row never shows a
        // name that no ID backs.
        actv.setOnFocusChangeListener((view, b) -> {
            if(!b){
                if(actv.getTag().equals("empty")){
                    actv.setText(null);
                }
            }
        });

        row.addView(actv);

        //Amount

        et_amount.setTextSize(19);
        et_amount.setGravity(Gravity.CENTER);
        et_amount.setInputType(InputType.TYPE_CLASS_NUMBER);
        et_amount.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        et_amount.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // "Done" hides the keyboard and moves focus to the root layout sa_rl.
        U.HideKeyboardOnDone(SurplusActivity.this, et_amount, R.id.sa_rl);

        row.addView(et_amount);

        //Remove_b

        int remove_size = U.DpToPx(SurplusActivity.this, 40);
        TableRow.LayoutParams params = new TableRow.LayoutParams(remove_size, remove_size);
        int remove_margin = U.DpToPx(SurplusActivity.this, 4);
        params.setMargins(remove_margin, 0, remove_margin, 0);
        b_remove.setLayoutParams(params);
        int remove_padding = U.DpToPx(SurplusActivity.this, 10);
        b_remove.setPadding(remove_padding, remove_padding, remove_padding, remove_padding);
        b_remove.setBackgroundColor(Color.TRANSPARENT);
        b_remove.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getDrawable(R.drawable.ic_baseline_clear_24));

        // Removing the row also removes its data, since saving reads only the rows still in the
        // table.
        b_remove.setOnClickListener(view -> tl_products.removeView((TableRow) view.getParent()));

        row.addView(b_remove);

        tl_products.addView(row);

        //Cuando esè proceso acaba, el cursor se ubica en el primer campo vacío (Producto)

        actv.requestFocus();
    }

    /**
     * <p>
     *     Método para permitir varias líneas en cada elemento del despliegue de la lista en
     *     el AutoCompleteTextView.
     * </p>
     *
     * @param products : Una lista de todos los productos registrados en la base de datos.
     * @return Un ArrayAdapter para utilizar en el Autocompletado.
     */

    private ArrayAdapter<Product> AdapterForProducts(ArrayList<Product> products){
        // ArrayAdapter shows each Product through its toString(), and its default filter matches
        // on that same text.
        return new ArrayAdapter<Product>(this, R.layout.actv_item, android.R.id.text1, products){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);

                // Posted so the single-line change is applied after this call returns. Long
                // product names then wrap instead of being cut off in the drop-down.
                view.post(() -> {
                    TextView tv_item = view.findViewById(android.R.id.text1);
                    tv_item.setSingleLine(false);
                });

                return view;
            }
        };
    }

    /**
     * <p>
     *     Métodos para obtener la base de datos con todos los productos registrados, en caso
     *     de que se tenga la versión guardada cuyo "timestamp" es de meses anteriores o que
     *     instalación desde cero.
     * </p>
     */

    private void GetProducts(){
        // Fetches only when the stored timestamp falls in a different calendar month from now; see
        // U.IsNotSameMonth.
        if(U.IsNotSameMonth(session.ProductsTimestamp(), U.Timestamp())){
            http_post = new HttpPost(session.Zone(), new Handler(SurplusActivity.this));
            loading_dialog = U.CreateLoadingDialog(SurplusActivity.this);

            http_post.GetProducts();
            loading_dialog.show();

            new Thread(http_post).start();
        }
    }


    private void KeepProducts(){
        loading_dialog.dismiss();

        if(http_post.HasAValidResponse()){
            JsonObject json = http_post.Response();

            //Si el retorno es "Success" se guardan todos los registros y su marca de tiempo.

            if(json.has("success")){
                // The timestamp is updated only on success, so a failed or invalid reply is
                // retried the next time this screen opens. Failures show nothing here.
                session.Products(json.get("products").toString());
                session.ProductsTimestamp(U.Timestamp());
                products = Product.ListFromJson(session.Products());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        //Al presionar el botón de atrás, se efectúa la misma función que onBackPressed()
        if (item.getItemId() == android.R.id.home) {
            // The call then falls through to super, which receives the same item.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    //Ver handlers.U.java

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Runs on every touch before normal dispatch, so tapping outside a field hides the
        // keyboard.
        U.ClearFocus(event, SurplusActivity.this, R.id.sa_rl);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        // HttpPost marks in the Bundle which request finished. Returning false leaves the message
        // to any further handling.
        Bundle data = message.getData();

        if(data.getBoolean("SaveSurplus WAS EXECUTED")){
            KeepSurplus();
        } else if(data.getBoolean("GetProducts WAS EXECUTED")){
            KeepProducts();
        }

        return false;
    }
}
