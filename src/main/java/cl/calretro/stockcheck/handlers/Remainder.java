/*
 * Holds one remainder record read from JSON by Gson, turns its unit code into a display label and
 * exposes its Leftover list as is.
 */
package cl.calretro.stockcheck.handlers;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Remainder {

    private final int id, unit;
    private final String dated, expiration;
    private final boolean deleteable;
    private final ArrayList<Leftover> leftovers;

    /**
     * Gson calls this no-argument constructor, so fields missing from the JSON keep these
     * defaults; Gson overwrites the fields that are present by reflection, even though they are
     * final.
     */
    public Remainder() {
        this.id = 0;
        this.dated = "";
        this.deleteable = false;
        this.expiration = "";
        this.unit = 0;
        this.leftovers = new ArrayList<>();
    }

    int ID() { return id; }

    String Dated() { return dated; }

    boolean Deleteable() { return deleteable; }

    String Expiration() { return expiration; }

    /**
     * Codes 1 to 7 have labels; 0 (the default) and any other code give "OTRA UNIDAD".
     */
    String Unit() {
        switch (unit) {
            case 1: return "SALA CUNA";
            case 2: return "JARDÍN";
            case 3: return "TRANSICIÓN";
            case 4: return "ESC. BÁSICA";
            case 5: return "ESC. MEDIA";
            case 6: return "ESC. ADULTOS";
            case 7: return "HOGAR";
            default: return "OTRA UNIDAD";
        }
    }

    ArrayList<Leftover> Leftovers() { return leftovers; }

    /**
     * Expects a JSON array; copying into a new ArrayList gives a resizable list instead of the
     * fixed-size view that Arrays.asList returns.
     */
    static ArrayList<Remainder> ListFromJson(String json_remainders) {
        Gson gson = new Gson();
        Remainder[] remainders = gson.fromJson(json_remainders, Remainder[].class);
        List<Remainder> list = Arrays.asList(remainders);
        return new ArrayList<>(list);
    }

}
