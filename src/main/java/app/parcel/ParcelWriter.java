/*
 * Serializes fields into an Android Parcel as tagged records whose first int holds the field id in
 * its low 16 bits. Fixed-width values put their byte size in the header's high 16 bits.
 * Variable-length values set those bits all to one and follow the header with a separate size int,
 * written as a placeholder and patched once the content is in place. A message is framed by
 * beginHeader, then any field writes, then finishHeader with the position beginHeader returned.
 */
package app.parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ParcelWriter {
    /**
     * Opens the outer record under the fixed id 20293 with a size still to be patched; the
     * returned content start must be kept and passed to finishHeader after the last field.
     */
    public static int beginHeader(Parcel parcel) {
        return reserveSizeField(parcel, 20293);
    }

    public static void finishHeader(Parcel parcel, int start) {
        patchSize(parcel, start);
    }

    public static void writeBoolean(Parcel parcel, int id, boolean value) {
        writeTag(parcel, id, 4);
        parcel.writeInt(value ? 1 : 0);
    }

    public static void writeBundle(Parcel parcel, int id, Bundle bundle, boolean writeNull) {
        // A null value writes a header with size 0 only when writeNull is set; otherwise the field
        // is left out entirely, so a reader sees no record for that id.
        if (bundle == null) {
            if (writeNull) {
                writeTag(parcel, id, 0);
            }
            return;
        }
        int start = reserveSizeField(parcel, id);
        parcel.writeBundle(bundle);
        patchSize(parcel, start);
    }

    public static void writeFloat(Parcel parcel, int id, float value) {
        writeTag(parcel, id, 4);
        parcel.writeFloat(value);
    }

    public static void writeBinder(Parcel parcel, int id, IBinder binder, boolean writeNull) {
        if (binder == null) {
            if (writeNull) {
                writeTag(parcel, id, 0);
            }
            return;
        }
        int start = reserveSizeField(parcel, id);
        parcel.writeStrongBinder(binder);
        patchSize(parcel, start);
    }

    public static void writeInt(Parcel parcel, int id, int value) {
        writeTag(parcel, id, 4);
        parcel.writeInt(value);
    }

    public static void writeIntArray(Parcel parcel, int id, int[] values, boolean writeNull) {
        if (values == null) {
            if (writeNull) {
                writeTag(parcel, id, 0);
            }
            return;
        }
        int start = reserveSizeField(parcel, id);
        parcel.writeIntArray(values);
        patchSize(parcel, start);
    }

    public static void writeLong(Parcel parcel, int id, long value) {
        writeTag(parcel, id, 8);
        parcel.writeLong(value);
    }

    public static void writeParcelable(Parcel parcel, int id, Parcelable parcelable, int flags, boolean writeNull) {
        if (parcelable == null) {
            if (writeNull) {
                writeTag(parcel, id, 0);
            }
            return;
        }
        int start = reserveSizeField(parcel, id);
        parcelable.writeToParcel(parcel, flags);
        patchSize(parcel, start);
    }

    public static void writeString(Parcel parcel, int id, String value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeTag(parcel, id, 0);
            }
            return;
        }
        int start = reserveSizeField(parcel, id);
        parcel.writeString(value);
        patchSize(parcel, start);
    }

    public static void writeStringList(Parcel parcel, int id, List<String> list, boolean writeNull) {
        if (list == null) {
            if (writeNull) {
                writeTag(parcel, id, 0);
            }
            return;
        }
        int start = reserveSizeField(parcel, id);
        parcel.writeStringList(list);
        patchSize(parcel, start);
    }

    public static <T extends Parcelable> void writeParcelableArray(Parcel parcel, int id, T[] items, int flags, boolean writeNull) {
        if (items == null) {
            if (writeNull) {
                writeTag(parcel, id, 0);
            }
            return;
        }
        int start = reserveSizeField(parcel, id);
        int length = items.length;
        // The element count comes first; each element is then either a single 0 for null or a
        // nested record from writeNestedParcelable.
        parcel.writeInt(length);
        for (T item : items) {
            if (item == null) {
                parcel.writeInt(0);
            } else {
                writeNestedParcelable(parcel, item, flags);
            }
        }
        patchSize(parcel, start);
    }

    public static <T extends Parcelable> void writeParcelableList(Parcel parcel, int id, List<T> list, boolean writeNull) {
        if (list == null) {
            if (writeNull) {
                writeTag(parcel, id, 0);
            }
            return;
        }
        int start = reserveSizeField(parcel, id);
        int size = list.size();
        parcel.writeInt(size);
        for (int index = 0; index < size; index++) {
            T item = list.get(index);
            if (item == null) {
                parcel.writeInt(0);
            } else {
                // List elements are always written with flags 0, while writeParcelableArray passes
                // the caller's flags through.
                writeNestedParcelable(parcel, item, 0);
            }
        }
        patchSize(parcel, start);
    }

    // Writes the field header with a placeholder size and returns where the content starts
    private static int reserveSizeField(Parcel parcel, int id) {
        // The all-ones high half marks a field whose size sits in the next int rather than in the
        // header, so the id must fit in the low 16 bits. Example: at position 100 the header goes
        // to 100 and the placeholder to 104, and 108 is returned.
        parcel.writeInt(id | 0xffff0000);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    private static void patchSize(Parcel parcel, int start) {
        int dataPosition = parcel.dataPosition();
        // The size slot sits four bytes before start. Example: start 108 and position 120 write 12
        // at 104, then the position goes back to 120 so writing continues after the content.
        parcel.setDataPosition(start - 4);
        parcel.writeInt(dataPosition - start);
        parcel.setDataPosition(dataPosition);
    }

    private static void writeTag(Parcel parcel, int id, int size) {
        // Example: id 3 and size 4 give 3 | (4 << 16) = 262147; a size of 0 marks a null field.
        parcel.writeInt(id | (size << 16));
    }

    private static void writeNestedParcelable(Parcel parcel, Parcelable parcelable, int flags) {
        int headerPosition = parcel.dataPosition();
        // The 1 is only a placeholder for the element's byte length and is overwritten once
        // writeToParcel has run; the position then returns to contentEnd so the next element
        // follows.
        parcel.writeInt(1);
        int contentStart = parcel.dataPosition();
        parcelable.writeToParcel(parcel, flags);
        int contentEnd = parcel.dataPosition();
        parcel.setDataPosition(headerPosition);
        parcel.writeInt(contentEnd - contentStart);
        parcel.setDataPosition(contentEnd);
    }
}
