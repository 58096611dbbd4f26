/*
 * Sends one form-encoded POST per instance to the app's server and reports completion through an
 * Android Handler. A caller builds the instance with a zone and a Handler, calls one request
 * method to set the request and its method name, then runs the instance on a worker thread. run()
 * blocks on the call, keeps the body of a successful reply, and sends a Message whose Bundle flag
 * is named after the method. On the Handler's thread the caller checks HasAValidResponse() before
 * reading Response(), and turns any error code into user text with Message().
 */
package cl.calretro.stockcheck.handlers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Objects;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpPost implements Runnable {

    /* VARIABLES */

    // Read at run time, so runs and tests can point the app at another server.
    private static final String SERVER = System.getProperty("stockcheck.server", "https://stockcheck.example");

    /**
     * Each instance builds its own OkHttpClient, so clients are not shared between requests.
     */
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Set by the last request method called, and run() sends whatever it holds, so a request
     * method must be called before the instance is run.
     */
    private Request request = null;

    /**
     * Written by run() on the worker thread and read later on the Handler's thread, and volatile
     * makes the write visible there. It stays null when the call failed or the status was not
     * successful.
     */
    private volatile String response = null;

    /**
     * Sent as the first form field of every request.
     */
    private final String zone;

    /**
     * Names the Bundle flag of the completion Message. For example, after Login() the key is
     * "Login WAS EXECUTED", which is the key LoginActivity.handleMessage checks.
     */
    private String method;

    private final Handler handler;

    /**
     * Matches no case in Message(), so it yields the default connection-failure text.
     */
    public static final String UNKNOWN_ERROR = "UE";

    /* NECESSARY METHODS */

    public HttpPost(String zone, Handler handler) {
        this.zone = zone;
        // A null handler is allowed, and run() then finishes without notifying anyone.
        this.handler = handler;
    }

    /**
     * Only a non-null body whose top level is a JSON object counts as valid; a body that is not
     * JSON, such as an HTML error page, does not.
     */
    public boolean HasAValidResponse() {
        try {
            return (response != null && JsonParser.parseString(response).isJsonObject());
        } catch (JsonParseException e) {
            // A malformed body is treated the same as no body.
            return false;
        }
    }

    public JsonObject Response() {
        // Parses the stored body again on each call and unwraps its "response" member, so
        // {"response":{"id":7}} gives {"id":7}. The callers shown only call it after
        // HasAValidResponse() returned true.
        return JsonParser.parseString(response).getAsJsonObject().get("response").getAsJsonObject();
    }

    private Message Executed() {
        // Taken from Android's message pool rather than allocated. The Bundle carries a single
        // true flag keyed by method.
        Message msg = Message.obtain();
        Bundle data = new Bundle();
        data.putBoolean(method + " WAS EXECUTED", true);
        msg.setData(data);
        return msg;
    }

    @Override
    public void run() {
        try {
            // execute() blocks until the server answers, which is why callers run this instance on
            // its own Thread and not on the UI thread.
            Response response = client.newCall(request).execute();

            // Only a 2xx status keeps the body. Any other status leaves response null, which
            // HasAValidResponse() reports as invalid.
            if (response.isSuccessful()) {
                ResponseBody body = response.body();

                Objects.requireNonNull(body);
                // string() reads the whole body into memory at once.
                this.response = body.string();
            }

            // Closing releases the connection back to the client.
            response.close();
        } catch (IOException ignored) { }

        // The message is sent whether or not the call succeeded, so the callback must check
        // HasAValidResponse(). In the activities shown, a network IOException ends up as the
        // unknown-error dialog.
        if (handler != null) {
            handler.sendMessage(Executed());
        }
    }

    /* REQUESTS METHODS */

    public void Login(String run, String password) {
        // Every request method follows this pattern: form fields starting with zone, a POST to one
        // endpoint under SERVER, then the method name. Calling another request method before run()
        // replaces both.
        FormBody formbody = new FormBody.Builder()
                .add("zone", zone)
                .add("run", run)
                .add("password", password)
                .build();

        request = new Request.Builder()
                .url(SERVER + "/handlers/login-app.json")
                .post(formbody)
                .build();

        method = "Login";
    }

    public void Logout(String id) {
        FormBody formbody = new FormBody.Builder()
                .add("zone", zone)
                .add("id", id)
                .build();

        request = new Request.Builder()
                .url(SERVER + "/handlers/logout-app.json")
                .post(formbody)
                .build();

        method = "Logout";
    }

    public void ActivateAccount(String id, String birthdate, String password) {
        FormBody formbody = new FormBody.Builder()
                .add("zone", zone)
                .add("id", id)
                .add("birthdate", birthdate)
                .add("password", password).build();

        request = new Request.Builder()
                .url(SERVER + "/handlers/activate-account-app.json")
                .post(formbody)
                .build();

        method = "ActivateAccount";
    }

    public void ChangePassword(String id, String oldPassword, String newPassword) {
        FormBody formbody = new FormBody.Builder()
                .add("zone", zone)
                .add("id", id)
                .add("old_password", oldPassword)
                .add("new_password", newPassword)
                .build();

        request = new Request.Builder()
                .url(SERVER + "/handlers/change-password-app.json")
                .post(formbody)
                .build();

        method = "ChangePassword";
    }

    public void RecoverPassword(String run, String birthdate) {
        FormBody formbody = new FormBody.Builder()
                .add("zone", zone)
                .add("run", run)
                .add("birthdate", birthdate)
                .build();

        request = new Request.Builder()
                .url(SERVER + "/handlers/recover-password-app.json")
                .post(formbody)
                .build();

        method = "RecoverPassword";
    }

    public void SearchRations(String establishmentID) {
        FormBody formbody = new FormBody.Builder()
                .add("zone", zone)
                .add("establishment_id", establishmentID)
                .build();

        request = new Request.Builder()
                .url(SERVER + "/rations/search-app.json")
                .post(formbody)
                .build();

        method = "SearchRations";
    }

    public void SaveRations(String rations, String establishmentID, String handlerID) {
        FormBody formbody = new FormBody.Builder()
                .add("zone", zone)
                .add("rations", rations)
                .add("establishment_id", establishmentID)
                .add("handler_id", handlerID)
                .build();

        request = new Request.Builder()
                .url(SERVER + "/rations/save-app.json")
                .post(formbody)
                .build();

        method = "SaveRations";
    }

    public void GetVersionCode() {
        FormBody formbody = new FormBody.Builder()
                .add("zone", zone)
                .build();

        request = new Request.Builder()
                .url(SERVER + "/handlers/get-version-code-app.json")
                .post(formbody)
                .build();

        method = "GetVersionCode";
    }

    public void GetProducts() {
        FormBody formbody = new FormBody.Builder()
                .add("zone", zone)
                .build();

        request = new Request.Builder()
                .url(SERVER + "/products/get-app.json")
                .post(formbody)
                .build();

        method = "GetProducts";
    }

    public void SaveSurplus(String surplus) {
        FormBody formbody = new FormBody.Builder()
                .add("zone", zone)
                .add("surplus", surplus)
                .build();

        request = new Request.Builder()
                .url(SERVER + "/remainders/save-app.json")
                .post(formbody)
                .build();

        method = "SaveSurplus";
    }

    public void GetRemainders(String establishmentID) {
        FormBody formbody = new FormBody.Builder()
                .add("zone", zone)
                .add("establishment_id", establishmentID)
                .build();

        request = new Request.Builder()
                .url(SERVER + "/remainders/get-app.json")
                .post(formbody)
                .build();

        method = "GetRemainders";
    }

    public void DeleteRemainder(String remainderID) {
        FormBody formbody = new FormBody.Builder()
                .add("zone", zone)
                .add("remainder_id", remainderID)
                .build();

        request = new Request.Builder()
                .url(SERVER + "/remainders/delete-app.json")
                .post(formbody)
                .build();

        method = "DeleteRemainder";
    }

    /**
     * The "id" field is filled from idSolicitud, and idHandlers goes to "id_handlers".
     */
    public void saveGas(String image, int idHandlers, String officeGuide,
                                         String unitsHandlers, int idSolicitud) {
        // The two ints are sent as decimal text, so 42 becomes "42".
        FormBody formbody = new FormBody.Builder()
                .add("zone", zone)
                .add("id", String.valueOf(idSolicitud))
                .add("id_handlers", String.valueOf(idHandlers))
                .add("office_guide", officeGuide)
                .add("units_handlers", unitsHandlers)
                .add("image", image)
                .build();

        request = new Request.Builder()
                .url(SERVER + "/gas/save-reception.json")
                .post(formbody)
                .build();

        method = "saveGas";
    }

    public void getSolicitudesGas(int rbd, boolean isPending) {
        // isPending travels as "1" or "0", not as true or false text.
        FormBody formbody = new FormBody.Builder()
                .add("zone", zone)
                .add("rbd", String.valueOf(rbd))
                .add("isPending", isPending ? "1" : "0")
                .build();

        request = new Request.Builder()
                .url(SERVER + "/gas/get-request-gas-manipuladora.json")
                .post(formbody)
                .build();

        method = "getSolicitudesGas";
    }

    /* OTHER METHODS */

    public static String Message(String error) {
        // A code matching no case falls through to the connection-failure text below.
        switch (error) {
            case "E2": {
                return "El RUN o la Contraseña están incorrectos.";
            }
            case "E4": {
                return "Ocurrió un problema con su cuenta.";
            }
            case "E5": {
                return "La Contraseña Actual es incorrecta.";
            }
            case "E6": {
                return "La Fecha de Nacimiento es incorrecta.";
            }
            case "E7": {
                return "El RUN no está registrado en la Zona seleccionada.";
            }
            case "E8": {
                return "El inventario no pudo ser eliminado. Por favor, inténtelo de nuevo.";
            }
            case "E1":
            case "E3": {
                // Both codes share one text that shows their digit, so "E3" gives "Error en el
                // servidor (3)".
                return "Error en el servidor (" + error.charAt(1) + ")";
            }
        }
        // Reached for UNKNOWN_ERROR and for any code not listed above, so a server code the app
        // does not know is shown as a connection problem.
        return "No se ha logrado establecer la conexión con el servidor.\n\n" +
                "Por favor, compruebe su conexión a Internet e inténtelo nuevamente.";
    }
}
