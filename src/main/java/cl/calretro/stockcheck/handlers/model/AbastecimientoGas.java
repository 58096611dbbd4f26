/*
 * Holds one gas supply request and can be packed into an Android Parcel so it can pass between
 * components, for example as an Intent extra. writeToParcel and the Parcel constructor must list
 * the fields in the same order. CREATOR is what the platform uses to rebuild single instances and
 * arrays.
 */
package cl.calretro.stockcheck.handlers.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AbastecimientoGas implements Parcelable {

    private int solicitud_id;
    private int rbd;
    private String establecimiento;
    private String nombreSupervisor;
    private String fechaCreacion;
    private int typeGas;

    /**
     * solicitud_id goes through its setter while the other fields are assigned directly; the
     * setter only stores the value.
     */
    public AbastecimientoGas(int solicitud_id, int rbd, String establecimiento, String nombreSupervisor, String fechaCreacion, int typeGas) {
        setSolicitud_id(solicitud_id);
        this.rbd = rbd;
        this.establecimiento = establecimiento;
        this.nombreSupervisor = nombreSupervisor;
        this.fechaCreacion = fechaCreacion;
        this.typeGas = typeGas;
    }

    public int getRbd() {
        return rbd;
    }

    public void setRbd(int rbd) {
        this.rbd = rbd;
    }

    public String getEstablecimiento() {
        return establecimiento;
    }

    public void setEstablecimiento(String establecimiento) {
        this.establecimiento = establecimiento;
    }

    public String getNombreSupervisor() {
        return nombreSupervisor;
    }

    public void setNombreSupervisor(String nombreSupervisor) {
        this.nombreSupervisor = nombreSupervisor;
    }

    public String getFechaCreacion() {
        return fechaCreacion;
    }

    public void setFechaCreacion(String fechaCreacion) {
        this.fechaCreacion = fechaCreacion;
    }

    public int getTypeGas() {
        return typeGas;
    }

    public void setTypeGas(int typeGas) {
        this.typeGas = typeGas;
    }

    public int getSolicitud_id() {
        return solicitud_id;
    }

    public void setSolicitud_id(int solicitud_id) {
        this.solicitud_id = solicitud_id;
    }

    @Override
    public int describeContents() {
        // Zero means none of the fields carries a file descriptor.
        return 0;
    }

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them: int solicitud_id, int
     * rbd, three strings, then int typeGas. Adding or reordering a field on one side only would
     * shift every later read.
     */
    protected AbastecimientoGas(Parcel in) {
        solicitud_id = in.readInt();
        rbd = in.readInt();
        establecimiento = in.readString();
        nombreSupervisor = in.readString();
        fechaCreacion = in.readString();
        typeGas = in.readInt();


    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

        parcel.writeInt(solicitud_id);
        parcel.writeInt(rbd);
        parcel.writeString(establecimiento);
        parcel.writeString(nombreSupervisor);
        parcel.writeString(fechaCreacion);
        parcel.writeInt(typeGas);
    }

    /**
     * The platform looks up this static field by name; newArray only allocates the array and
     * leaves its slots null.
     */
    public static final Creator<AbastecimientoGas> CREATOR = new Creator<AbastecimientoGas>() {
        @Override
        public AbastecimientoGas createFromParcel(Parcel in) {
            return new AbastecimientoGas(in);
        }

        @Override
        public AbastecimientoGas[] newArray(int size) {
            return new AbastecimientoGas[size];
        }
    };
}
