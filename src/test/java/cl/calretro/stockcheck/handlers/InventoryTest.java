/*
 * Covers the surplus form and the inventory list under Robolectric, signed in before each test.
 * AddProduct fills one product row through the screen's own autocomplete adapter. SaveSurplus and
 * the GetRemainders call post straight to the server on the test thread, so tests can create an
 * inventory without the form, or read back what the form saved. The list test checks how
 * RemaindersListActivity lays out one saved inventory, and that deleting it leaves the empty-state
 * message.
 */
package cl.calretro.stockcheck.handlers;

import static cl.calretro.stockcheck.handlers.StandIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Registering surplus, and listing and deleting the inventories it makes. */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {

    @Before
    public void setUp() throws Exception {
        Reset();
        SignIn("12345678-5", "secreto1");
    }

    /**
     * Intent for SurplusActivity choosing the main ("E1") or the extra ("E2") establishment.
     */
    private static Intent Key(String key) {
        return new Intent(Context(), SurplusActivity.class).putExtra("key", key);
    }

    /** Adds a product row, types the start of a name and picks the first suggestion. */
    private static void AddProduct(SurplusActivity surplus, String typed, String amount) throws Exception {
        surplus.findViewById(R.id.sa_b_add).performClick();
        TableLayout table = surplus.findViewById(R.id.sa_tl_products);
        // The new row is the table's last child; its first cell is the name field and its second
        // the amount.
        TableRow row = (TableRow) table.getChildAt(table.getChildCount() - 1);
        AutoCompleteTextView product = (AutoCompleteTextView) row.getChildAt(0);
        product.setText(typed);
        ListAdapter suggestions = product.getAdapter();
        // The suggestions may not be filtered yet, so the test waits until the first one starts
        // with the typed text, e.g. "Manj" giving "Manjar".
        Await(() -> suggestions.getCount() > 0 && suggestions.getItem(0).toString().startsWith(typed));
        // The item click listener gets a ListView wrapping the same adapter as parent, with
        // position 0, as a dropdown click would pass.
        ListView list = new ListView(surplus);
        list.setAdapter(suggestions);
        product.getOnItemClickListener().onItemClick(list, null, 0, 0);
        ((EditText) row.getChildAt(1)).setText(amount);
    }

    private static void SaveSurplus(String products) throws Exception {
        HttpPost save = new HttpPost("chillan", null);
        // The body is built by hand. The products array travels as an escaped string inside
        // "products", so each quote in it becomes \".
        save.SaveSurplus("{\"products\":\"" + products.replace("\"", "\\\"") + "\",\"validity\":1,\"unit\":7,\"rbd\":4321,\"establishment_id\":1,\"handler_id\":1}");
        save.run();
        // Fails at once if the server did not accept the inventory.
        assertTrue(save.Response().has("success"));
    }

    @Test
    public void surplusIsSavedFromTheChosenProducts() throws Exception {
        SurplusActivity surplus = Robolectric.buildActivity(SurplusActivity.class, Key("E1")).setup().get();
        assertEquals("Escuela Los Aromos", Text(surplus, R.id.sa_tv_name));
        surplus.findViewById(R.id.sa_b_save).performClick();
        // Saving with no product rows is refused by a toast before any request.
        assertEquals("Debe agregar al menos un Producto", ShadowToast.getTextOfLatestToast());

        AddProduct(surplus, "Manj", "12");
        AddProduct(surplus, "Len", "3");
        ((Spinner) surplus.findViewById(R.id.sa_s_validity)).setSelection(4);
        ((Spinner) surplus.findViewById(R.id.sa_s_unit)).setSelection(2);
        surplus.findViewById(R.id.sa_b_save).performClick();
        AwaitAnswer();
        assertTrue(surplus.isFinishing());

        HttpPost list = new HttpPost("chillan", null);
        // Reading back with "1" must give exactly one inventory, its products in the order they
        // were added.
        list.GetRemainders("1");
        list.run();
        ArrayList<Remainder> remainders = Remainder.ListFromJson(list.Response().get("remainders").toString());
        assertEquals(1, remainders.size());
        assertEquals("JARDÍN", remainders.get(0).Unit());
        List<String> leftovers = new ArrayList<>();
        for (Leftover leftover : remainders.get(0).Leftovers()) leftovers.add(leftover.Name() + " " + leftover.Amount());
        assertEquals(List.of("Manjar 12", "Lentejas 3"), leftovers);
    }

    @Test
    public void productsStoredInAnotherMonthAreFetchedAgain() throws Exception {
        Session session = Session();
        // An empty product list with a timestamp from another month makes the screen fetch
        // products again. Afterwards seven are kept, the timestamp is current, and a product from
        // the new list can be picked.
        session.Products("[]");
        session.ProductsTimestamp("2000-01-01 00:00:00");
        SurplusActivity surplus = Robolectric.buildActivity(SurplusActivity.class, Key("E2")).setup().get();
        AwaitAnswer();
        assertEquals(7, Product.ListFromJson(session.Products()).size());
        assertFalse(U.IsNotSameMonth(session.ProductsTimestamp(), U.Timestamp()));
        AddProduct(surplus, "Arv", "4");
    }

    @Test
    public void inventoriesAreListedAndDeleted() throws Exception {
        // One inventory for RBD 4321 with products 1 and 7, amounts 5 and 2.
        SaveSurplus("[{\"amount\":5,\"product_id\":1},{\"amount\":2,\"product_id\":7}]");
        Intent key = new Intent(Context(), RemaindersListActivity.class).putExtra("key", "E1");
        ActivityController<RemaindersListActivity> shown = Robolectric.buildActivity(RemaindersListActivity.class, key).setup();
        RemaindersListActivity list = shown.get();
        AwaitAnswer();
        // After a stop and restart the screen loads again, and the root layout is expected to hold
        // 4 children then.
        shown.pause().stop().restart().start().resume();
        AwaitAnswer();
        assertEquals(4, ((ViewGroup) list.findViewById(R.id.arl_rl)).getChildCount());

        // The inventory's table has view id 1, and its labels are found by tag.
        TableLayout remainder = list.findViewById(1);
        assertEquals("INVENTARIO HOGAR", ((TextView) remainder.findViewWithTag("Unit")).getText().toString());
        // Day of month from today's timestamp: "yyyy-MM-dd" is cut off and split on "-", so
        // "2026-11-02" gives "02".
        String today = U.Timestamp().substring(0, 10).split("-")[2];
        assertTrue(((TextView) remainder.findViewWithTag("Dated")).getText().toString().startsWith("REGISTRADO: " + today));
        assertTrue(((TextView) remainder.findViewWithTag("Expiration")).getText().toString().startsWith("VÁLIDO HASTA: "));
        // Row 3 is the first product, Arroz with amount 5; row 5 holds the delete button.
        TableRow arroz = (TableRow) remainder.getChildAt(3);
        assertEquals("Arroz", ((TextView) arroz.getChildAt(0)).getText().toString());
        assertEquals("5", ((TextView) arroz.getChildAt(1)).getText().toString());

        Button delete = (Button) ((TableRow) remainder.getChildAt(5)).getChildAt(0);
        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AwaitAnswer();
        assertTrue(list.isFinishing());

        // Reopened with no inventories, the error text shows and no table with id 1 exists.
        list = Robolectric.buildActivity(RemaindersListActivity.class, key).setup().get();
        AwaitAnswer();
        TextView error = list.findViewById(R.id.arl_tv_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(list.getString(R.string.Sin_inventarios), error.getText().toString());
        assertNull(list.findViewById(1));
    }

}
