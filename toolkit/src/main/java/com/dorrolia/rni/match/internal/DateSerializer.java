/*
 * Converts a DateSpec to and from bytes: a format version, then century, year within century,
 * month, day, original string and UID. readObject rebuilds the spec through DateSpecBuilder,
 * reading the fields in exactly the order writeObject writes them.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.Serializer;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.date.DateSpecBuilder;

public final class DateSerializer extends Serializer<DateSpec> {
    /**
     * Only this exact value is accepted on read, so a change to the field layout needs a new value
     * to stop older bytes being misparsed.
     */
    private static final int VERSION = 5;


    @Override
    protected void writeObject(ByteOutput dst, DateSpec date) {
        assert (date != null);

        dst.writeInt(VERSION);
        dst.writeInt(date.getCentury());
        dst.writeInt(date.getYearWithoutCentury());
        dst.writeInt(date.getMonth());
        dst.writeInt(date.getDay());
        dst.writeString(date.getOriginalString());
        dst.writeString(date.getUID());
    }

    @Override
    protected DateSpec readObject(ByteInput src) {
        int version = src.readInt();
        // A mismatch can also mean the bytes were never a DateSpec, because the first int is just
        // whatever the stream begins with.
        if (version != VERSION) {
            throw new RuntimeException("Version mismatch between serialized DateSpec and deserializer. Serialized DateSpec version: "
                    + version + ", Deserializer version: " + VERSION + " (Or perhaps this isn't a serialized DateSpec at all!)");
        }
        int century = src.readInt();
        int yearWithoutCentury = src.readInt();
        int month = src.readInt();
        int day = src.readInt();
        String originalString = src.readString();
        String uid = src.readString();
        return new DateSpecBuilder().day(day).month(month).century(century).yearWithoutCentury(yearWithoutCentury).originalString(originalString).uid(uid).build();
    }

}
