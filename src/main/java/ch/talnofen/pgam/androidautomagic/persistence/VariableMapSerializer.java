/*
 * Stores a map of named values in an object stream and reads it back. The stream holds a count,
 * then for each entry its key as modified UTF-8 followed by exactly one object. Serializable
 * values are written directly, Parcelable ones are marshalled through a Parcel into a ParcelBlob,
 * and anything else becomes null, so reading always finds one object per key. Reading reverses the
 * blob step and reports failures with toasts instead of throwing.
 */
package ch.talnofen.pgam.androidautomagic.persistence;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import ch.talnofen.pgam.androidautomagic.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;

public class VariableMapSerializer {

    @NonNls
    private static final Logger LOG = Logger.getLogger(VariableMapSerializer.class.getName());

    private VariableMapSerializer() {
    }

    /**
     * A value that is both Serializable and Parcelable takes the Serializable branch; a null value
     * matches neither and is written as null. writeUTF throws if a key's encoded form exceeds
     * 65535 bytes.
     */
    public static void writeVariables(final ObjectOutputStream oos, final Map<String, Object> variables) throws IOException {
        oos.writeInt(variables.size());

        for (Map.Entry<String, Object> entry : variables.entrySet()) {
            oos.writeUTF(entry.getKey());

            if (entry.getValue() instanceof Serializable) {
                oos.writeObject(entry.getValue());
            } else if (entry.getValue() instanceof Parcelable) {
                byte[] bytes;
                final Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeValue(entry.getValue());
                    bytes = parcel.marshall();
                } catch (Exception e) {
                    bytes = null;

                    if (LOG.isLoggable(Level.WARNING)) {
                        LOG.log(Level.WARNING, "Can not persist variable " + entry.getKey() + " of type " + entry.getValue().getClass(), e);
                    }
                } finally {
                    // Returns the Parcel to the pool whether or not marshalling succeeded.
                    parcel.recycle();
                }

                if (bytes != null) {
                    ParcelBlob parcelBlob = new ParcelBlob(bytes);
                    oos.writeObject(parcelBlob);
                } else {
                    // A Parcelable that could not be marshalled is stored as null, so the count
                    // written above still matches the number of objects.
                    oos.writeObject(null);
                }
            } else {
                // keep key/value pairs aligned for reading
                oos.writeObject(null);
            }
        }
    }

    /**
     * Never throws. A failure while restoring one ParcelBlob sets that variable to null and
     * reading continues. Any other failure stops reading and returns the entries read so far.
     * Example: with a count of 3 and a second object that cannot be deserialized, the map holds
     * only the first entry.
     */
    public static HashMap<String, Object> readVariables(final Context context, final ObjectInputStream ois) {
        final HashMap<String, Object> variables = new HashMap<String, Object>();

        try {
            int count = ois.readInt();

            for (int i = 0; i < count; i++) {
                final String name = ois.readUTF();
                Object value = ois.readObject();

                if (value instanceof ParcelBlob) {
                    final byte[] bytes = ((ParcelBlob) value).getBytes();
                    final Parcel parcel = Parcel.obtain();
                    try {
                        parcel.unmarshall(bytes, 0, bytes.length);
                        // Rewinds so readValue starts at the first marshalled byte, not at the
                        // position unmarshall left.
                        parcel.setDataPosition(0);

                        // Resolves the stored Parcelable's class with this class's loader.
                        value = parcel.readValue(VariableMapSerializer.class.getClassLoader());
                    } catch (Exception e) {
                        if (LOG.isLoggable(Level.SEVERE)) {
                            LOG.log(Level.SEVERE, "Could not read variable " + name, e);
                        }
                        Toast.makeText(context, context.getString(R.string.could_not_read_global_variable, name), Toast.LENGTH_LONG).show();
                        value = null;
                    } finally {
                        parcel.recycle();
                    }
                }

                // A key repeated in the stream keeps only its last value, since put replaces the
                // earlier one.
                variables.put(name, value);
            }
        } catch (Exception e) {
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE, "Could not read variables", e);
            }
            Toast.makeText(context, context.getString(R.string.could_not_read_global_variables), Toast.LENGTH_LONG).show();
        }

        return variables;
    }

}
