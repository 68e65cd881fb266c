/*
 * Describes Segment's bean properties by reflection: a declared field becomes a read-write
 * property only when Segment itself declares both a getter and a one-argument setter of the
 * field's type named after it.
 */
package com.dorrolia.rnt.assistant;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SegmentBeanInfo extends SimpleBeanInfo {
	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		Field[] fields = Segment.class.getDeclaredFields();
		List<PropertyDescriptor> props = new ArrayList<>();
		for (Field field : fields) {
			// Locale.ROOT keeps the capitalization locale-independent; for example, field "extent"
			// yields getExtent and setExtent.
			String capName = field.getName().substring(0, 1)
					.toUpperCase(Locale.ROOT);
			capName += field.getName().substring(1);
			try {
				props.add(new PropertyDescriptor(field.getName(), Segment.class
						.getDeclaredMethod("get" + capName), Segment.class
						.getDeclaredMethod("set" + capName, field.getType())));
			} catch (IntrospectionException | SecurityException
					| NoSuchMethodException e) {
				// fields without a matching getter and setter are skipped
			}
		}
		return props.toArray(new PropertyDescriptor[] {});
	}
}
