/*
 * Feeds a RecyclerView with gas supply requests. Each row is inflated from the item layout and
 * filled with the establishment, supervisor name and creation date of the request at its position.
 * Each row also gets the click callback, so a tap reports its position back. The list and context
 * are stored as given rather than copied, so the caller owns the list and must notify the adapter
 * after changing it.
 */
package cl.calretro.stockcheck.handlers.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import cl.calretro.stockcheck.handlers.R;
import cl.calretro.stockcheck.handlers.model.AbastecimientoGas;

import java.util.List;

public class AbastecimientoGasAdapter extends RecyclerView.Adapter<AbastecimientoGasViewHolder> {

    private Context context;
    private List<AbastecimientoGas> abastecimientoGasList;
    private final RecyclerInterface recyclerInterface;

    public AbastecimientoGasAdapter(Context context, List<AbastecimientoGas> abastecimientoGasList, RecyclerInterface recyclerInterface) {
        this.context = context;
        this.abastecimientoGasList = abastecimientoGasList;
        this.recyclerInterface = recyclerInterface;
    }

    @Override
    public AbastecimientoGasViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the row take the parent's layout params
        // while RecyclerView attaches it itself.
        View view = LayoutInflater.from(context).inflate(R.layout.itemlayout_abastecimientogas, parent, false);
        return new AbastecimientoGasViewHolder(view, recyclerInterface);
    }

    @Override
    public void onBindViewHolder(AbastecimientoGasViewHolder holder, int position) {
        if (abastecimientoGasList != null && abastecimientoGasList.size() > 0) {
            AbastecimientoGas abastecimientoGas = abastecimientoGasList.get(position);
            holder.establecimientoNombre.setText(String.valueOf(abastecimientoGas.getEstablecimiento()));
            holder.supervisorNombre.setText(abastecimientoGas.getNombreSupervisor());
            holder.fechaSolicitud.setText(abastecimientoGas.getFechaCreacion());
        }
    }

    @Override
    public int getItemCount() {
        // The row count is read from the list each time RecyclerView asks, so it follows the
        // list's current size.
        return abastecimientoGasList.size();
    }
}
