package com.dorrolia.rnt.assistant;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Explicitly defines the bean properties of {@code Segment}: one property for
 * each declared field that has both a matching getter and setter.
 */
public class SegmentBeanInfo extends SimpleBeanInfo {
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        // Only fields declared on Segment itself are considered, and inherited ones are not.
        final Field[] fields = Segment.class.getDeclaredFields();
        final List<PropertyDescriptor> props = new ArrayList<PropertyDescriptor>();
        for (Field field : fields) {
            // Builds the accessor suffix from the field name. For example, "opaqueFlags" gives
            // getOpaqueFlags and setOpaqueFlags(int).
            String capName = field.getName().substring(0, 1).toUpperCase();
            capName = capName + field.getName().substring(1);
            try {
                // The setter must take exactly the field's declared type, and both methods must be
                // declared on Segment.
                props.add(new PropertyDescriptor(field.getName(), Segment.class.getDeclaredMethod("get" + capName),
                        Segment.class.getDeclaredMethod("set" + capName, field.getType())));
            } catch (IntrospectionException | SecurityException | NoSuchMethodException ignore) {
                // fields without a matching getter and setter are skipped
            }
        }
        // Field order follows getDeclaredFields, which the JVM does not promise to keep stable.
        return props.toArray(new PropertyDescriptor[0]);
    }
}
