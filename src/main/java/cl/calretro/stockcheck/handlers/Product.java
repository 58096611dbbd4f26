/*
 * Represents a product as an id and a name, filled by Gson from JSON rather than by the
 * constructor. toString() returns the name, so an ArrayAdapter displays it.
 */
package cl.calretro.stockcheck.handlers;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

public class Product {

    /* VARIABLES */

    private final int id;

    private final String name;

    /* NECESSARY METHODS */

    public Product() {
        id = 0;
        name = "";
    }

    int ID() {
        return id;
    }

    @NonNull
    @Override
    public String toString() {
        return name;
    }

    /* OTHER METHODS */

    static ArrayList<Product> ListFromJson(String stored_products) {
        Gson gson = new Gson();

        // Expects a JSON array of objects, so [{"id":3,"name":"Rice"}] gives one Product whose
        // ID() is 3.
        Product[] products_array = gson.fromJson(stored_products, Product[].class);

        return new ArrayList<>(Arrays.asList(products_array));
    }

}
