/*
 * Callback through which list rows report a tap by adapter position.
 */
package cl.calretro.stockcheck.handlers.adapter;

public interface RecyclerInterface {
    void onItemClick(int position);
}
