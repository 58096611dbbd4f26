/*
 * Keeps the signed-in user's data and cached values in a private SharedPreferences file, with a
 * getter per key and setters for the values the app updates after sign-in. SignIn stores the
 * account fields together. SignOut resets every key, including the cached products and version
 * data. IsActive treats a stored birthdate as being signed in. When a key is absent, the getters
 * fall back to null, 0 or a placeholder timestamp.
 */
package cl.calretro.stockcheck.handlers;

import android.content.Context;
import android.content.SharedPreferences;

public class Session {

    private final SharedPreferences sp;
    /**
     * Every Session instance opens the same file by this name, so values written through one are
     * read by the others.
     */
    private static final String NAME = "cl.calretro.stockcheck.handlers.session";
    private static final int MODE = Context.MODE_PRIVATE;

    Session(Context context) { sp = context.getSharedPreferences(NAME, MODE); }

    String Zone() { return sp.getString("zone", null); }

    int ID() { return sp.getInt("id", 0);}

    String Name() { return sp.getString("name", null); }

    String Birthdate() { return sp.getString("birthdate", null); }

    void Birthdate(String birthdate) { sp.edit().putString("birthdate", birthdate).apply(); }

    int RBD() { return sp.getInt("rbd", 0); }

    int ExtraRBD() { return sp.getInt("extra_rbd", 0); }

    String Establishment() { return sp.getString("establishment", null); }

    String ExtraEstablishment() { return sp.getString("extra_establishment", null); }

    String Products() { return sp.getString("products", null); }

    void Products(String products) { sp.edit().putString("products", products).apply(); }

    /**
     * Returns a fixed placeholder timestamp until a real one has been saved, so callers comparing
     * timestamps always get a string.
     */
    String ProductsTimestamp() { return sp.getString("products_timestamp", "0000-00-00 00:00:00"); }

    void ProductsTimestamp(String timestamp) { sp.edit().putString("products_timestamp", timestamp).apply(); }

    int VersionCode() { return sp.getInt("version_code", 0); }

    void VersionCode(int version_code) { sp.edit().putInt("version_code", version_code).apply(); }

    String VersionCodeTimestamp() { return sp.getString("version_code_timestamp", "0000-00-00 00:00:00"); }

    void VersionCodeTimestamp(String timestamp) { sp.edit().putString("version_code_timestamp", timestamp).apply(); }

    /**
     * Depends only on birthdate, which SignIn sets and SignOut clears.
     */
    boolean IsActive() { return Birthdate() != null; }

    void SignIn(String zone, int id, String name, String birthdate, int rbd, int extra_rbd, String establishment, String extra_establishment) {

        // Each key is written in its own edit; apply updates the in-memory values at once and
        // writes to disk in the background.
        sp.edit().putString("zone", zone).apply();
        sp.edit().putInt("id", id).apply();
        sp.edit().putString("name", name).apply();
        sp.edit().putString("birthdate", birthdate).apply();
        sp.edit().putInt("rbd", rbd).apply();
        sp.edit().putInt("extra_rbd", extra_rbd).apply();
        sp.edit().putString("establishment", establishment).apply();
        sp.edit().putString("extra_establishment", extra_establishment).apply();
    }

    void SignOut() {

        // Putting a null string removes the key, so afterwards the getters return their defaults
        // and IsActive is false.
        sp.edit().putString("zone", null).apply();
        sp.edit().putInt("id", 0).apply();
        sp.edit().putString("name", null).apply();
        sp.edit().putString("birthdate", null).apply();
        sp.edit().putInt("rbd", 0).apply();
        sp.edit().putInt("extra_rbd", 0).apply();
        sp.edit().putString("establishment", null).apply();
        sp.edit().putString("extra_establishment", null).apply();
        sp.edit().putString("products", null).apply();
        sp.edit().putString("products_timestamp", "0000-00-00 00:00:00").apply();
        sp.edit().putInt("version_code", 0).apply();
        sp.edit().putString("version_code_timestamp", "0000-00-00 00:00:00").apply();
    }
}
