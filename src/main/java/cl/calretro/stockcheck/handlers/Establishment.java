package cl.calretro.stockcheck.handlers;

import com.google.gson.Gson;

/**
 * Filled by Gson from the establishment object that LoginActivity stores in the session.
 */
public class Establishment {

    /* VARIABLES */

    private final int id, rbd;

    private final String name, commune;

    /* NECESSARY METHODS */

    public Establishment() {
        id = 0;
        rbd = 0;
        name = "";
        commune = "";
    }

    int ID() { return id; }

    int RBD() { return rbd; }

    String Name() { return name; }

    /**
     * One line with the RBD number and the commune, e.g. "RBD 4321 - Chillán".
     */
    String RBDCommune() { return "RBD " + rbd + " - " + commune; }

    /* OTHER METHODS */

    static Establishment FromJson(String stored_establishment) {
        return new Gson().fromJson(stored_establishment, Establishment.class);
    }

}
