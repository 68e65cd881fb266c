package com.dorrolia.rlp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Parameters to set up an RLP context.
 *
 */
public class ContextParameters implements Cloneable {
    private long contextDataLength = 0;
    private String contextDefinition = null;

    public ContextParameters() {
    }

    /**
     * Set the length of the context data, to be stored inside the context.  This is unused.
     *
     * @param length the length of the context data.
     */
    public void setContextDataLength(long length) {
        this.contextDataLength = length;
    }

    /**
     * Gets the context-data length.
     *
     * @return The context-data length
     */
    public long getContextDataLength() {
        return this.contextDataLength;
    }

    /**
     * Sets the definition of the context, in XML format. If you create this
     * XML string by reading a file, then you probably want to set the =encoding attribute
     * in the =xml= processing instruction to =UTF-8=.
     *
     * @param xml the context definition as an XML string.
     */
    public void setContextDefinition(String xml) {
        this.contextDefinition = xml;
    }

    /**
     * Sets the definition to that in {@code fileOfXML}. {@code fileOfXML} must be a UTF-8
     * file.
     * @param fileOfXML the file containing the UTF-8 XML description.
     * @throws IOException
     */
    public void setContextDefinition(File fileOfXML) throws IOException {
        // Decoded as UTF-8 regardless of any encoding named in the XML declaration.
        FileInputStream fis = new FileInputStream(fileOfXML);
        Charset utf8 = Charset.forName("utf-8");
        InputStreamReader isr = new InputStreamReader(fis, utf8);
        char[] buffer = new char[1024];
        StringBuffer sb = new StringBuffer();
        int nRead;
        // read returns -1 at end of stream. The loop stops on any count that is not positive.
        while (0 < (nRead = isr.read(buffer, 0, 1024))) {
            sb.append(buffer, 0, nRead);
        }
        this.contextDefinition = sb.toString();
        isr.close();
        fis.close();
    }

    /**
     * Get the context definition in XML format.
     *
     * @return The context definition (in XML).
     */
    public String getContextDefinition() {
        return contextDefinition;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Both fields are a primitive and an immutable String, so the shallow copy from
        // super.clone() already holds equal values. The setters assign the same values again.
        ContextParameters copy = (ContextParameters) super.clone();
        copy.setContextDataLength(this.getContextDataLength());
        copy.setContextDefinition(this.getContextDefinition());
        return copy;
    }
}
