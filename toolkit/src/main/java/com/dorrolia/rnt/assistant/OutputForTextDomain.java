package com.dorrolia.rnt.assistant;

import com.dorrolia.rni.match.FieldType;

import java.io.Serializable;

/**
 * Defines one possible output for the current segment of the input string.
 *
 *
 */
public class OutputForTextDomain implements Serializable {

    private static final long serialVersionUID = 1499038105280720843L;

    private DataSourceType dataSource;
    private String output;
    private Extent extent;
    private FieldType fieldType = FieldType.UNKNOWN;

    /**
     * Constructor.
     */
    OutputForTextDomain() {
        // The no-argument form starts with empty output text and a null extent.
        dataSource = DataSourceType.DeterministicallyComputed;
        output = "";
    }

    /**
     * Creates an OutputForTextDomain object.
     *
     * @param dataSource
     * @param output
     * @param extent extent of the output
     */
    public OutputForTextDomain(DataSourceType dataSource, String output, Extent extent) {
        this.dataSource = dataSource;
        this.output = output;
        this.extent = extent;
    }

    /**
     * Returns the type of the output data source.
     *
     * @return The type of the output data source.
     */
    public DataSourceType getDataSource() {
        return dataSource;
    }

    /**
     * Sets the type of the output data source.
     *
     * @param dataSource The type of the output data source
     */
    void setDataSource(DataSourceType dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Returns the output for this segment.
     *
     * @return The output for this segment.
     */
    public String getOutput() {
        return output;
    }

    /**
     * Sets the output for this segment.
     *
     * @param output The output for this segment.
     */
    void setOutput(String output) {
        this.output = output;
    }

    /**
     * Returns the {@code Extent} of this segment.
     *
     * @return extent of this segment
     */
    public Extent getExtent() {
        return extent;
    }

    /**
     * Sets the extent of this segment.
     *
     * @param extent of the segment
     */
    public void setExtent(Extent extent) {
        this.extent = extent;
    }

    /**
     * Returns the field type.
     *
     * @return Field type.
     */
    public FieldType getFieldType() {
        return fieldType;
    }

    /**
     *
     * Sets the field type.
     *
     * @param fieldType Field type.
     */
    void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof OutputForTextDomain) {
            // Data sources are compared by identity, which matches for enum constants.
            boolean equals = getDataSource() == ((OutputForTextDomain) o).getDataSource();
            // Throws NullPointerException when this object's output is null.
            equals = equals && getOutput().equals(((OutputForTextDomain) o).getOutput());
            // Extents are compared null-safely here, but hashCode does not do the same.
            equals = equals && (getExtent() == null ? ((OutputForTextDomain) o).getExtent() == null
                    : getExtent().equals(((OutputForTextDomain) o).getExtent()));
            return equals;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // A null extent contributes zero, consistent with equals accepting a null
        // extent. Field type is left out of both equals and hashCode.
        return getDataSource().hashCode() + getOutput().hashCode()
                + (getExtent() == null ? 0 : getExtent().hashCode());
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Returns null when output was constructed as null.
        return output;
    }
}
