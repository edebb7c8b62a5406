/*
 * Holds a Bluetooth printer's name and address and can be written to a Parcel and rebuilt from one
 * through CREATOR. Equality and the hash use the address alone, so two infos with different names
 * but the same address match.
 */
package quavedor.printer.happyslot.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A printer found by discovery. Infos with the same address are equal, so the list
 * holds each printer once.
 */
public class PrinterBTInfo implements Parcelable {
    private String name;
    private String address;

    public PrinterBTInfo() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them, name and then address; changing one
     * order without the other swaps the fields.
     */
    private PrinterBTInfo(Parcel in) {
        name = in.readString();
        address = in.readString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PrinterBTInfo)) {
            return false;
        }
        // TextUtils.equals counts two nulls as equal, so infos with no address match each other,
        // and hashCode gives 0 for null to agree.
        return TextUtils.equals(address, ((PrinterBTInfo) o).address);
    }

    @Override
    public int hashCode() {
        return address == null ? 0 : address.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
    }

    public static final Creator<PrinterBTInfo> CREATOR = new Creator<PrinterBTInfo>() {
        @Override
        public PrinterBTInfo createFromParcel(Parcel in) {
            return new PrinterBTInfo(in);
        }

        @Override
        public PrinterBTInfo[] newArray(int size) {
            return new PrinterBTInfo[size];
        }
    };
}
