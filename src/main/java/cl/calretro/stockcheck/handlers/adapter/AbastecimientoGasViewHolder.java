/*
 * Caches the three text views of a gas request row and turns a tap on the whole row into a
 * callback carrying the row's current adapter position.
 */
package cl.calretro.stockcheck.handlers.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cl.calretro.stockcheck.handlers.R;

public class AbastecimientoGasViewHolder extends RecyclerView.ViewHolder {

    TextView establecimientoNombre;
    TextView supervisorNombre;
    TextView fechaSolicitud;

    public AbastecimientoGasViewHolder(View itemView, RecyclerInterface recyclerInterface){
        super(itemView);
        establecimientoNombre = itemView.findViewById(R.id.establecimientoNombre);
        supervisorNombre = itemView.findViewById(R.id.supervisorNombre);
        fechaSolicitud = itemView.findViewById(R.id.fechaSolicitud);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recyclerInterface != null) {
                    // The position is looked up at click time rather than bind time, so it stays
                    // correct after items move. NO_POSITION means the row is being removed or is
                    // not laid out yet, and the click is dropped.
                    int pos = getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        recyclerInterface.onItemClick(pos);

                    }
                }
            }
        });
    }
}
