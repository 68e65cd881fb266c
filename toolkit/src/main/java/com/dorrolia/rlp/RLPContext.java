package com.dorrolia.rlp;

import com.dorrolia.util.LanguageCode;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

/**
 * One processing session created by RLPEnvironment.getContext. Properties are set before calling
 * process. Results are freed with destroyResultStorage, and the session ends with close.
 */
public abstract class RLPContext {

    /**
     * This method prepares the context for processing a document.
     */
    public abstract void startDocument();

    /**
     * This method signals the end of document processing.
     */
    public abstract void endDocument();

    /**
     * This method processes the content of the file under the previously set parameters.
     *
     * @param path                 the path to the file to process
     * @param characterEncoding    the character encoding of the file
     * @param comprehendedLanguage the language of the file
     * @throws RLPException if there is an error during document processing
     */
    public abstract void process(String path, String characterEncoding, LanguageCode comprehendedLanguage)
        throws RLPException;

    /**
     * This method processes the content of the file under the previously set parameters.
     *
     * @param path                 the path to the file to process
     * @param characterEncoding    the character encoding of the file
     * @param comprehendedLanguage the language of the file
     * @param mimeType             the MIME type of the file
     * @throws RLPException if there is an error during document processing
     */
    public abstract void process(String path, String characterEncoding,
                                 LanguageCode comprehendedLanguage, String mimeType)
        throws RLPException;

    /**
     * This method processes the content of the data buffer under the previously set parameters.
     *
     * @param buffer               a <code>ByteBuffer</code> containing the document to process
     * @param characterEncoding    a <code>String</code>, the character encoding of the document
     * @param comprehendedLanguage a <code>LanguageCode</code>, the language of the document
     * @throws RLPException if there is an error during document processing
     */
    public abstract void process(ByteBuffer buffer, String characterEncoding,
                                 LanguageCode comprehendedLanguage)
        throws RLPException;

    /**
     * This method processes the content of the data buffer under the previously set parameters.
     *
     * @param buffer               a <code>ByteBuffer</code> containing the document to process.
     * @param characterEncoding    a <code>String</code>, the character encoding to use for the document.
     * @param comprehendedLanguage a <code>LanguageCode</code>, the language of the document
     * @param mimeType             a <code>String</code>, the media type of the buffer
     * @throws RLPException if there is an error during document processing
     */
    public abstract void process(ByteBuffer buffer, String characterEncoding,
                                 LanguageCode comprehendedLanguage, String mimeType)
        throws RLPException;

    /**
     * This method processes the content of a fragment of the data byte array.
     *
     * @param bytes                the <code>byte[]</code> containing the document to process.
     * @param numBytesInFragment   an <code>int</code>, the length of the document
     * @param offset               an <code>int</code>, the offset within <code>bytes</code> of the start of the document
     * @param mimeType             a <code>String</code>, the media type of the data
     * @param comprehendedLanguage a <code>LanguageCode</code>, the language of the document
     * @throws RLPException if there is an error during document processing
     */
    public abstract void process(byte[] bytes, int numBytesInFragment,
                                 int offset, String mimeType,
                                 LanguageCode comprehendedLanguage)
        throws RLPException;

    /**
     * This method processes the content of a fragment of the data byte array.
     *
     * @param bytes                the <code>byte[]</code> containing the document to process.
     * @param numBytesInFragment   an <code>int</code>, the length of the document
     * @param offset               an <code>int</code>, the offset within <code>bytes</code> of the start of the document
     * @param mimeType             a <code>String</code>, the media type of the data
     * @param comprehendedLanguage a <code>LanguageCode</code>, the language of the document
     * @param characterEncoding    A String, the character encoding to use for the document.
     * @throws RLPException if there is an error during document processing
     */
    public abstract void process(byte[] bytes, int numBytesInFragment,
                                 int offset, String mimeType,
                                 LanguageCode comprehendedLanguage, String characterEncoding)
        throws RLPException;

    /**
     * This method processes the content under the previously set parameters.
     *
     * @param content              a <code>char[]</code> containing the document to process
     * @param srclen               an <code>int</code>, the length of the document in characters
     * @param srcoff               an <code>int</code>, the offset within <code>content</code> of the start of the document
     * @param comprehendedLanguage a <code>LanguageCode</code>, the language of the document
     * @throws RLPException if there is an error during document processing
     */
    public abstract void process(char[] content, int srclen, int srcoff,
                                 LanguageCode comprehendedLanguage)
        throws RLPException;

    /**
     * This method processes the content of the CharBuffer under the previously set parameters.
     *
     * @param buffer a CharBuffer containing the document to process.
     * @param comprehendedLanguage the language of the file
     * @throws RLPException if there is an error during document processing
     *
     */
    public abstract void process(CharBuffer buffer, LanguageCode comprehendedLanguage)
        throws RLPException;

    /**
     * This method processes data at the provided URI.
     *
     * @param uri the uri to the document to process
     * @param comprehendedLanguage the language of the document
     * @throws RLPException if there is an error during document processing
     *
     */
    public abstract void process(String uri, LanguageCode comprehendedLanguage)
        throws RLPException;

    /**
     * This method specifies the string properties.
     *
     * @param name  a <code>String</code>, the name of the property
     * @param value a <code>String</code>, the value of the property
     * @throws RLPException if the property cannot be set.
     */
    public abstract void setProperty(String name, String value) throws RLPException;

    /**
     * This method retrieves the string properties.
     *
     * @param name a <code>String</code>, the name of the property
     * @throws RLPException if the property cannot be retrieved.
     */
    public abstract String getProperty(String name) throws RLPException;

    /**
     * This method releases resources associated with output from processing.
     *
     * @throws RLPException if the resources cannot be released
     */
    public abstract void destroyResultStorage() throws RLPException;

    /**
     * This method closes the context and releases any associated resources.
     */
    public abstract void close();


    /**
     * This method returns the processors' report for this context, as a String.
     */
    public abstract String getProcessorReport();

}
