/*
 * Shows the receipt form for one gas supply request received as a Parcelable Intent extra, and
 * sends the filled form to the server. The user enters a guide number and a quantity, picks an
 * arrival date, and attaches exactly one proof image, either by camera or from content; each image
 * becomes a table row tagged with its Uri. On save, IsAllRight validates the input, the row's
 * image is read into a string, and saveForm hands everything to an HttpPost run on a new thread.
 * HttpPost replies through a Handler bound to this activity, so handleMessage and
 * showMessageRequest run on the main thread and read the http_post and loading_dialog fields that
 * saveForm set.
 */
package cl.calretro.stockcheck.handlers;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import cl.calretro.stockcheck.handlers.model.AbastecimientoGas;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class RecepcionGasActivity extends AppCompatActivity implements Handler.Callback {

    /**
     * Set in saveForm and dismissed in showMessageRequest, which therefore relies on saveForm
     * having run first.
     */
    private AlertDialog loading_dialog;
    private HttpPost http_post;

    private Session session;
    private String establecimientoRBDComuna, establecimientoNombre;
    private String numeroGuia;
    private String cantidadLitros;
    private int establecimientoRBD;
    /**
     * Cache file behind the latest camera shot; GetTemporalFileUri deletes it before making the
     * next one.
     */
    private File fileImageAttached;
    private int idSolicitud;

    private EditText editTextDateArrival;
    private TableLayout tl_proof_photos;
    /**
     * Content Uri of the pending camera shot, stored just before the camera launches because the
     * TakePicture callback receives only a boolean.
     */
    private Uri file_uri;

    /**
     * Registered as a field initializer so registration happens before the activity starts, as
     * AndroidX requires. The result is true only when the camera saved an image into file_uri, so
     * a cancelled shot adds no row.
     */
    private ActivityResultLauncher<Uri> RegisterForTakePicture = registerForActivityResult(new ActivityResultContracts.TakePicture(), result -> {
        if (result) {
            if (file_uri != null) {
                AddProofRow(file_uri);
            }
        }
    });

    /**
     * GetContent delivers the picked item's Uri straight to AddProofRow.
     */
    private ActivityResultLauncher<String> RegisterForContent = registerForActivityResult(new ActivityResultContracts.GetContent(), this::AddProofRow);
    /**
     * Holds the arrival date; it starts as the current date and time and only the date picker
     * changes it.
     */
    final Calendar myCalendar = Calendar.getInstance();

    /**
     * idSolicitud keeps 0 unless onCreate reads a request id from the extra.
     */
    public RecepcionGasActivity() {
        this.idSolicitud = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recepciongas);
        session = new Session(getApplicationContext());
        setTitle("Recepción de Gas");

        // The request arrives as a Parcelable extra
        AbastecimientoGas obj = this.getIntent().getParcelableExtra("CustomObject");
        // Without the extra none of the setup below runs, so the save button and the date field
        // get no listeners.
        if(obj==null){ return; }

        this.establecimientoNombre = obj.getEstablecimiento();
        this.idSolicitud = obj.getSolicitud_id();

        // Zone and RBD come from the stored session, not from the request object.
        this.establecimientoRBDComuna = session.Zone();
        this.establecimientoRBD = session.RBD();

        //Establecimiento
        ((TextView)this.findViewById(R.id.establecimientoNombre)).setText(this.establecimientoNombre);
        ((TextView)this.findViewById(R.id.establecimientoRBDComuna)).setText(this.establecimientoRBDComuna);

        // Any other gas type leaves the label with its layout text.
        switch(obj.getTypeGas()){
            case 1:
                ((TextView)this.findViewById(R.id.gasType)).setText("Cantidad");
                break;
            case 2:
                ((TextView)this.findViewById(R.id.gasType)).setText("Cantidad");
                break;
            case 3:
                ((TextView)this.findViewById(R.id.gasType)).setText("Litros");
                break;
            case 4:
                ((TextView)this.findViewById(R.id.gasType)).setText("Medidor");
                break;
        }

        tl_proof_photos = findViewById(R.id.tl_proof_photos);

        editTextDateArrival = this.findViewById(R.id.editTextDateArrival);
        // Stores the picked day in myCalendar and rewrites the field from it, so the calendar and
        // the shown text stay in step.
        DatePickerDialog.OnDateSetListener date = (view, year, monthOfYear, dayOfMonth) -> {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateLabel();
        };

        // Fills the field with today's date before any pick.
        updateLabel();

        // Built once, starting at myCalendar's date; each click shows the same dialog again, which
        // keeps the last picked date.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));

        DatePicker datePicker = datePickerDialog.getDatePicker();
        datePicker.setFirstDayOfWeek(Calendar.MONDAY);


        editTextDateArrival.setOnClickListener(v -> datePickerDialog.show());

        findViewById(R.id.btn_save).setOnClickListener(v -> {
            numeroGuia = ((EditText) findViewById(R.id.editTextNumeroGuia)).getText().toString();
            cantidadLitros = ((EditText) findViewById(R.id.editTextCantidadLitros)).getText().toString();
            // Only whether this is nonzero matters; btnFotoOnClick keeps it at most 1, so child 0
            // below is the only row.
            int row_count = tl_proof_photos.getChildCount();

            if (IsAllRight(numeroGuia, cantidadLitros, row_count)) {
                // The session id is sent as the handler id.
                int handler_id = session.ID();
                // The upload reads the image of the single proof row, whichever way it came.
                String file_as_string = U.getFileToByte(this, (Uri) tl_proof_photos.getChildAt(0).getTag(R.string.key_uri));
                saveForm(file_as_string, handler_id, numeroGuia, cantidadLitros, idSolicitud);
            }
        });
    }

    private boolean IsAllRight(String _nguia, String _cantidad, int row_count) {
        String message;
        // Only lengths are checked, in this order, and only the first failure is shown: a
        // 5-character guide fails and a 7-character one passes; a quantity of "0" passes and
        // "12345" fails. The contents are not checked to be digits here.
        if (_nguia.length()<6 || _nguia.length()>8) {
            message = "Debe ingresar el Numero de Guia, Longitud [6 - 8]";
        } else if (_cantidad.length()<1 || _cantidad.length()>4) {
            message = "Debe ingresar Cantidad de Litros, Longitud [1 - 4]";
        } else if(row_count==0){
            message = "Debe tomar 1 captura a la Guia Despacho";
        } else {
            return true;
        }
        SpannableString ss = U.FixSize(message, 18);
        Toast.makeText(getApplicationContext(), ss, Toast.LENGTH_LONG).show();
        return false;
    }

    private void updateLabel() {
        // Day, month and two-digit year, each zero-padded and separated by slashes.
        String myFormat = "dd/MM/yy";
        // Locale.US keeps the digits ASCII whatever the device locale. The shown date is not
        // passed to saveForm.
        SimpleDateFormat stf = new SimpleDateFormat(myFormat, Locale.US);
        editTextDateArrival.setText(stf.format(myCalendar.getTime()));
    }

    private void saveForm(String file_as_string, int handler_id, String _nguia, String _cantidad , int _idsolicitud) {
        // new Handler(this) binds to the calling thread's looper, the main thread for the save
        // click, so the reply is handled on the UI thread.
        http_post = new HttpPost(session.Zone(), new Handler(this));
        loading_dialog = U.CreateLoadingDialog(this);
        loading_dialog.show();
        // saveGas only prepares the request; the network work happens when the new thread runs
        // http_post.
        http_post.saveGas(file_as_string, handler_id, _nguia, _cantidad, _idsolicitud);
        new Thread(http_post).start();
    }

    private void showMessageRequest() {

        // Dismissed first so that every outcome closes the loading dialog.
        loading_dialog.dismiss();
        if (http_post.HasAValidResponse()) {
            JsonObject response = http_post.Response();
            // "ok" takes precedence over "error"; a response with neither only closes the loading
            // dialog.
            if (response.has("ok")) {
                // The toast uses the application context, so it still shows after finish() closes
                // this activity.
                this.finish();
                SpannableString ss = U.FixSize("Los datos han sido guardados", 18);
                Toast.makeText(getApplicationContext(), ss, Toast.LENGTH_LONG).show();
            } else if (response.has("error")) {
                U.CreateMessageDialog(this, HttpPost.Message(response.get("error").getAsString())).show();
            }
        } else {
            U.CreateMessageDialog(this, HttpPost.Message(HttpPost.UNKNOWN_ERROR)).show();
        }
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        Bundle bundle = msg.getData();

        // Only the flag set for saveGas triggers the reply; other messages are ignored.
        if (bundle.getBoolean("saveGas WAS EXECUTED")) {
            showMessageRequest();
        }

        // Returning false lets the Handler go on to its own handleMessage.
        return false;
    }

    /**
     * One photo at most; with a row present, a press only toasts. On API 23 and up, the camera
     * permission, and below API 33 the storage one too (later versions never grant it), must be
     * granted before the dialog opens; otherwise they are requested and the button must be
     * pressed again.
     */
    public void btnFotoOnClick(View view) {
        if (tl_proof_photos.getChildCount() == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Comparing against PERMISSION_DENIED amounts to checking that each permission is
                // granted.
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_DENIED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED)) {
                    CreateAddProofDialog(RegisterForTakePicture, RegisterForContent).show();
                } else {
                    requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 112);
                }
            } else {
                CreateAddProofDialog(RegisterForTakePicture, RegisterForContent).show();
            }
        } else {
            // @ If proof_photos row is Filled
            Toast.makeText(getApplicationContext(), U.FixSize("Cantidad maxima de fotos es 1", 18), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * setCancelable(false) keeps back presses and outside taps from closing the dialog; only its
     * three options close it.
     */
    private AlertDialog CreateAddProofDialog(ActivityResultLauncher<Uri> takeLauncher, ActivityResultLauncher<String> chooseLauncher) {
        // * Inflate Layout
        View dialog_layout = getLayoutInflater().inflate(R.layout.dialog_add_proof, null);
        // * Build Dialog
        AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false).create();
        // * Set Dialog Layout to DialogBuilder
        dialog.setView(dialog_layout);
        // * Config Dialog Views
        dialog_layout.findViewById(R.id.dap_tv_take).setOnClickListener(v -> {
            // A new temp file Uri is made for each camera launch.
            file_uri = GetTemporalFileUri();
            takeLauncher.launch(file_uri);
            dialog.dismiss();
        });

        dialog_layout.findViewById(R.id.dap_tv_choose).setOnClickListener(v -> {
            chooseLauncher.launch("image/*");
            dialog.dismiss();
        });

        dialog_layout.findViewById(R.id.dap_tv_cancel).setOnClickListener(v -> dialog.dismiss());
        return dialog;
    }

    /**
     * Returns null if the temp file cannot be created.
     */
    private Uri GetTemporalFileUri() {
        try {
            // A fresh file in the cache dir for each shot. The previous shot's file goes first: the
            // dialog opens only when no proof row holds it. deleteOnExit acts only on a normal VM
            // exit.
            if (fileImageAttached != null) fileImageAttached.delete();
            fileImageAttached = File.createTempFile("Foto", ".jpg", getCacheDir());
            fileImageAttached.deleteOnExit();
            // The authority string must match the app's configured FileProvider, or getUriForFile
            // throws IllegalArgumentException.
            return FileProvider.getUriForFile(this, "cl.calretro.stockcheck.handlers", fileImageAttached);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Timer only: the titles change at 2, 4 and 9 seconds after the call and the dialog closes at
     * 13 seconds, whatever happens to the image meanwhile.
     */
    private void showLoadingSnackbar() {
        AlertDialog loading = U.CreateLoadingDialog(this);
        loading.show();
        // The no-argument Handler uses the current thread's looper; this runs from activity result
        // callbacks on the main thread.
        Handler handler = new Handler();
        handler.postDelayed(() -> loading.setTitle("Analizando Imagen"), 2000);
        handler.postDelayed(() -> loading.setTitle("Reconociendo Texto"), 4000);
        handler.postDelayed(() -> loading.setTitle("Texto Ilegible"), 9000);
        handler.postDelayed(loading::dismiss, 13000);
    }

    private void AddProofRow(Uri uri) {
        showLoadingSnackbar();
        // * Creates Document File From Uri
        DocumentFile df_file = DocumentFile.fromSingleUri(this, uri);
        // A Uri whose name cannot be resolved adds no row, although the timed loading dialog still
        // runs.
        if (df_file != null && df_file.getName() != null) {


            // * Creates a Table Row to display a Document file
            TableRow tr_row = new TableRow(this);
            // * Stores Document name & Uri
            tr_row.setTag(R.string.key_name, df_file.getName());
            // The save click reads this Uri tag back to load the image.
            tr_row.setTag(R.string.key_uri, df_file.getUri());
            // * Creates a Title to display the document file name
            TextView tv_title = new TextView(this);
            int htv_padding = U.DpToPx(this, 10);
            tv_title.setPadding(htv_padding, 0, htv_padding, 0);
            tv_title.setText(df_file.getName());
            tv_title.setTextColor(0xFF212121);
            tr_row.addView(tv_title);
            // * Creates a Button to delete document file from Table Row
            Button btn_delete = new Button(this);
            int btn_side = U.DpToPx(this, 40);
            TableRow.LayoutParams btn_lp = new TableRow.LayoutParams(btn_side, btn_side);
            int btn_margin = U.DpToPx(this, 4);
            btn_lp.setMargins(btn_margin, 0, btn_margin, 0);
            btn_delete.setLayoutParams(btn_lp);
            int btn_padding = U.DpToPx(this, 10);
            btn_delete.setPadding(btn_padding, btn_padding, btn_padding, btn_padding);
            btn_delete.getBackground().setColorFilter(0xDDDC3545, PorterDuff.Mode.MULTIPLY);
            btn_delete.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getDrawable(R.drawable.ic_baseline_clear_24));
            // Removing the row drops the count to zero, which lets btnFotoOnClick offer a new
            // photo and makes IsAllRight fail until one is added.
            btn_delete.setOnClickListener(v -> tl_proof_photos.removeView((TableRow) v.getParent()));
            tr_row.addView(btn_delete);
            // * Adds to row to Table Layout
            tl_proof_photos.addView(tr_row);

        }
    }

}
