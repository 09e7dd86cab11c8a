/*
 * Holds the descriptive fields of one gallery item and carries them across processes and storage
 * in two formats: an Android Parcel, where the CREATOR and the private constructor read what
 * writeToParcel writes, and a versioned binary stream, where readBinary reads what writeBinary
 * writes. Both formats store the item type as its enum ordinal, so reordering the OnlineItemType
 * constants changes how parcelled or saved data is read back. fromPanoramaDescriptor builds an
 * instance from a panorama descriptor.
 */
package com.zalreto.controls;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalreto.OnlineItemType;
import com.zalreto.panorama.loader.PanoramaDescriptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Zalreto360ItemInfo implements Parcelable {
    public int id;
    public OnlineItemType itemType;
    public String name;
    public String brand;
    public String description;
    public String pin;
    public String author;

    public static final Parcelable.Creator<Zalreto360ItemInfo> CREATOR
            = new Parcelable.Creator<Zalreto360ItemInfo>() {
        public Zalreto360ItemInfo createFromParcel(Parcel in) {
            return new Zalreto360ItemInfo(in);
        }

        public Zalreto360ItemInfo[] newArray(int size) {
            return new Zalreto360ItemInfo[size];
        }
    };


    public Zalreto360ItemInfo() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so the two methods must
     * change together.
     */
    private Zalreto360ItemInfo(Parcel in) {
        id = in.readInt();
        itemType = OnlineItemType.values()[in.readInt()];
        name = in.readString();
        brand = in.readString();
        description = in.readString();
        pin = in.readString();
        author = in.readString();
    }

    /**
     * Writes a leading format version of 1, which readBinary checks before it reads the fields
     * back in this same order.
     */
    public void writeBinary(DataOutputStream out) throws IOException {
        //format version
        out.writeInt(1);

        out.writeInt(id);
        out.writeInt(itemType.ordinal());
        out.writeUTF(name);
        out.writeUTF(brand);
        out.writeUTF(description);
        out.writeUTF(pin);
        out.writeUTF(author);
    }

    public static Zalreto360ItemInfo readBinary(DataInputStream in) throws IOException {
        Zalreto360ItemInfo res = new Zalreto360ItemInfo();
        int version = in.readInt();
        // Any other version gives a null result rather than an exception, so callers have to
        // handle null.
        if (version != 1) {
            return null;
        }
        res.id = in.readInt();
        res.itemType = OnlineItemType.values()[in.readInt()];
        res.name = in.readUTF();
        res.brand = in.readUTF();
        res.description = in.readUTF();
        res.pin = in.readUTF();
        res.author = in.readUTF();
        return res;
    }

    /**
     * Sets the type to Panorama and uses the given id; pin is left unset.
     */
    public static Zalreto360ItemInfo fromPanoramaDescriptor(PanoramaDescriptor info, int id) {
        Zalreto360ItemInfo result = new Zalreto360ItemInfo();
        result.itemType = OnlineItemType.Panorama;
        result.name = info.getName();
        result.brand = info.getBrand();
        result.description = info.getDescription();
        result.author = info.getAuthor();
        result.id = id;
        return result;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(itemType.ordinal());
        dest.writeString(name);
        dest.writeString(brand);
        dest.writeString(description);
        dest.writeString(pin);
        dest.writeString(author);
    }

}
