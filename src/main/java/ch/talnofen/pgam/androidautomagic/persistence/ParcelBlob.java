package ch.talnofen.pgam.androidautomagic.persistence;

import java.io.Serializable;

/**
 * Serializable holder for the marshalled bytes of a Parcel.
 */
public class ParcelBlob implements Serializable {

    /**
     * Holds exactly the bytes that marshall() produced. Parcel data is tied to the platform, so it
     * is read back only through unmarshall.
     */
    private byte[] bytes;

    public ParcelBlob(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
