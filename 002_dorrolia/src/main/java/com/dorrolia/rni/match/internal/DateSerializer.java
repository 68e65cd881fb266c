/*
 * Writes a DateSpec as a version number, five ints and a UID string, and reads them back in the
 * same order, rebuilding the date with DateSpecBuilder from century and year-without-century
 * rather than the full year.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.Serializer;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.date.DateSpecBuilder;

public final class DateSerializer extends Serializer<DateSpec>
{
	private static final int VERSION = 4;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void writeObject(ByteOutput dst, DateSpec date)
	{
		assert date != null;

		// The version goes first so that readObject can reject data in another layout before it
		// reads any field.
		dst.writeInt(VERSION);

		// readObject reads these five ints in this same order, so any change to their count or
		// order has to be made on both sides.
		dst.writeInt(date.getYear());
		dst.writeInt(date.getCentury());
		dst.writeInt(date.getYearWithoutCentury());
		dst.writeInt(date.getMonth());
		dst.writeInt(date.getDay());

		dst.writeString(date.getUID());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DateSpec readObject(ByteInput src)
	{
		int version = src.readInt();

		if (version != VERSION) {
			throw new RuntimeException("Version mismatch between serialized DateSpec and deserializer. " +
					"Serialized DateSpec version: " + version + ", " +
					"Deserializer version: " + VERSION + " " +
					"(Or perhaps this isn't a serialized DateSpec at all!)");
		}

		src.readInt();				//	Don't need to grab year, we'll get it from century and yearWithoutCentury
		int century = src.readInt();
		int yearWithoutCentury = src.readInt();
		int month = src.readInt();
		int day = src.readInt();
		String uid = src.readString();

		return new DateSpecBuilder()
				.day(day)
				.month(month)
				.century(century)
				.yearWithoutCentury(yearWithoutCentury)
				.uid(uid)
				.build();
	}
}
