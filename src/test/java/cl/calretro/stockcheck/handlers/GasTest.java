/*
 * Exercises the gas request list and the reception form under Robolectric, signed in as the
 * account whose main RBD is 4321. Requests builds SolicitudesGasActivity with an RBD and a pending
 * flag and waits for its reply. Reception opens a pending row's form by clicking it, and AddPhoto
 * and Save drive that form. After a save, PendingIDs asks the server directly which pending IDs
 * are left, proving the received request dropped out.
 */
package cl.calretro.stockcheck.handlers;

import static cl.calretro.stockcheck.handlers.StandIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Gas requests of an RBD and the reception of a pending one. */
@RunWith(RobolectricTestRunner.class)
public class GasTest {

    @Before
    public void setUp() throws Exception {
        Reset();
        SignIn("12345678-5", "secreto1");
        // As on Android 13 and later, where the storage write permission is never granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // FileProvider keeps the cache folder of the first test that used it; each test has its own.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    /**
     * Builds the screen with the RBD and pending flag as extras. AwaitAnswer waits for its reply
     * before the caller reads the list.
     */
    private static SolicitudesGasActivity Requests(int rbd, boolean is_pending) throws Exception {
        Intent intent = new Intent(Context(), SolicitudesGasActivity.class).putExtra("isPending", is_pending).putExtra("rbd", rbd);
        SolicitudesGasActivity requests = Robolectric.buildActivity(SolicitudesGasActivity.class, intent).setup().get();
        AwaitAnswer();
        return requests;
    }

    private static List<Integer> PendingIDs() {
        // run() is called on this thread and the reply read right after it, so no Handler message
        // is needed.
        HttpPost pending = new HttpPost("chillan", null);
        pending.getSolicitudesGas(4321, true);
        pending.run();
        List<Integer> ids = new ArrayList<>();
        // Gathers the "id" of each element of the "gas" array, in order.
        for (JsonElement request : pending.Response().getAsJsonArray("gas")) ids.add(request.getAsJsonObject().get("id").getAsInt());
        return ids;
    }

    /** Opens the reception of the pending request in the given row, as a click on the list does. */
    private static RecepcionGasActivity Reception(int row) throws Exception {
        SolicitudesGasActivity requests = Requests(4321, true);
        RecyclerView list = requests.findViewById(R.id.recycler_view);
        // Row 0 and row 1 are the first two pending requests; clicking one must start
        // RecepcionGasActivity, which is built from that Intent.
        list.getChildAt(row).performClick();
        Intent intent = shadowOf(requests).getNextStartedActivity();
        assertEquals(RecepcionGasActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RecepcionGasActivity.class, intent).setup().get();
    }

    /** Presses the photo button and picks an option of the dialog it opens. */
    private static ShadowActivity.IntentForResult AddPhoto(RecepcionGasActivity reception, int option) {
        ArrayList<View> buttons = new ArrayList<>();
        // The photo button is found by its R.string.FOTO text, and the first match is clicked.
        reception.getWindow().getDecorView().findViewsWithText(buttons, reception.getString(R.string.FOTO), View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        // option is a view id in the dialog: dap_tv_choose for the gallery, dap_tv_take for the
        // camera. The returned request is the one that choice started.
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        return shadowOf(reception).getNextStartedActivityForResult();
    }

    private static void Save(RecepcionGasActivity reception, String guide) throws Exception {
        Type(reception, R.id.editTextNumeroGuia, guide);
        // Litres are always 15; only the guide number changes between calls.
        Type(reception, R.id.editTextCantidadLitros, "15");
        reception.findViewById(R.id.btn_save).performClick();
    }

    @Test
    public void requestsAreListedPendingOrReceived() throws Exception {
        RecyclerView pending = Requests(4321, true).findViewById(R.id.recycler_view);
        // RBD 4321 has three pending requests, and the first row shows its establishment and date.
        assertEquals(3, pending.getAdapter().getItemCount());
        View first = pending.getChildAt(0);
        assertEquals("Escuela Los Aromos", Text((Activity) first.getContext(), R.id.establecimientoNombre));
        assertEquals("02/11/2026", Text((Activity) first.getContext(), R.id.fechaSolicitud));

        Intent intent = new Intent(Context(), SolicitudesGasActivity.class).putExtra("isPending", true).putExtra("rbd", 4321);
        // One-element array so the lambda can hand the first loading dialog out.
        Dialog[] loading = new Dialog[1];
        // Inside Held the screen is built, its loading dialog captured, then taken through pause,
        // stop, restart and resume. The test passes once the first loading dialog and the latest
        // dialog are both closed.
        Held(() -> {
            ActivityController<SolicitudesGasActivity> left = Robolectric.buildActivity(SolicitudesGasActivity.class, intent).setup();
            loading[0] = ShadowDialog.getLatestDialog();
            left.pause().stop().restart().start().resume();
        });
        Await(() -> !loading[0].isShowing() && !ShadowDialog.getLatestDialog().isShowing());

        SolicitudesGasActivity received = Requests(4321, false);
        RecyclerView list = received.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        // A received request starts nothing when clicked.
        list.getChildAt(0).performClick();
        assertNull(shadowOf(received).getNextStartedActivity());

        // RBD 4388 has no pending requests, so the screen toasts and finishes.
        SolicitudesGasActivity none = Requests(4388, true);
        assertTrue(none.isFinishing());
        assertEquals("No Existen Solicitudes para esta Zona", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void receptionWithAGalleryPhotoIsSaved() throws Exception {
        RecepcionGasActivity reception = Reception(0);
        Save(reception, "12345");
        // A five-digit guide fails the 6 to 8 length rule.
        assertEquals("Debe ingresar el Numero de Guia, Longitud [6 - 8]", ShadowToast.getTextOfLatestToast());

        // A small file in the cache directory is exposed through FileProvider under the app's
        // authority, giving the content Uri a gallery pick would return.
        File photo = new File(reception.getCacheDir(), "guia.jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        Uri uri = FileProvider.getUriForFile(reception, "cl.calretro.stockcheck.handlers", photo);
        ShadowActivity.IntentForResult choose = AddPhoto(reception, R.id.dap_tv_choose);
        assertEquals(Intent.ACTION_GET_CONTENT, choose.intent.getAction());
        // Returning RESULT_OK with that Uri adds one row to the proof photo table.
        shadowOf(reception).receiveResult(choose.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(1, ((TableLayout) reception.findViewById(R.id.tl_proof_photos)).getChildCount());

        // A seven-digit guide passes. With row 0 received, the pending IDs left are 2 and 3.
        Save(reception, "1234567");
        AwaitAnswer();
        assertTrue(reception.isFinishing());
        assertEquals(List.of(2, 3), PendingIDs());
    }

    @Test
    public void receptionWithACameraPhotoIsSaved() throws Exception {
        RecepcionGasActivity reception = Reception(1);
        ShadowActivity.IntentForResult take = AddPhoto(reception, R.id.dap_tv_take);
        // The camera request carries EXTRA_OUTPUT. The test writes the photo to that Uri itself
        // and returns RESULT_OK with no data, as camera apps do when given an output Uri.
        Uri output = take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = reception.getContentResolver().openOutputStream(output)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 9});
        }
        shadowOf(reception).receiveResult(take.intent, Activity.RESULT_OK, null);
        ViewGroup photos = reception.findViewById(R.id.tl_proof_photos);
        assertEquals(1, photos.getChildCount());

        Save(reception, "7654321");
        AwaitAnswer();
        assertTrue(reception.isFinishing());
        // With row 1 received, IDs 1 and 3 remain pending.
        assertEquals(List.of(1, 3), PendingIDs());
    }
}
