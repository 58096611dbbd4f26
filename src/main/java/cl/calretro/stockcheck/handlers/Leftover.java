/*
 * Holds a name and an integer amount, starting empty and zero. Amount() returns the amount as
 * decimal text.
 */
package cl.calretro.stockcheck.handlers;

public class Leftover {

    /* VARIABLES */

    private final String name;

    private final int amount;

    /* NECESSARY METHODS */

    public Leftover() {
        name = "";
        amount = 0;
    }

    String Name() {
        return name;
    }

    String Amount() {
        return String.valueOf(amount);
    }

}
