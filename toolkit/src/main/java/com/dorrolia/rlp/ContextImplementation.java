/*
 * Java side of an RLP context that forwards each operation to native code through a numeric
 * handle. initialize must run first: it builds the native context from the XML definition in
 * ContextParameters and stores the handle. Every native call gets its handle from
 * getHandleCheckForCleanup, which throws RLPOrphanContextException once this context or its
 * environment is closed. The process overloads turn a null language into UNKNOWN. Direct buffers
 * go straight to native code; other buffers are routed through the array overloads. The notice
 * accessors near the end supply BufferResultAccess.
 */
package com.dorrolia.rlp;

import com.dorrolia.util.LanguageCode;

import java.lang.ref.PhantomReference;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;

class ContextImplementation extends RLPContext
{
    // success return value of the native calls
    private static final int BT_OK = 1;

    /**
     * Zero means the context is not yet initialized or is closed, and getHandleCheckForCleanup
     * rejects it. Volatile, so a close on one thread is visible to others.
     */
    protected volatile long handle;
    /**
     * Owning environment's handle, set at construction; once close zeroes it, initialize refuses
     * to run.
     */
    protected volatile long envHandle;

    protected ContextParameters contextParams;
    private RLPEnvironment environment;
    private PhantomReference<ContextImplementation> cleanupReference;

    /**
     * Does not create the native context. handle stays zero until initialize succeeds, so any
     * operation before that throws.
     */
    ContextImplementation(RLPEnvironment environment, long envHandle, ContextParameters cp)
    {
        this.environment = environment;
        this.envHandle = envHandle;
        this.contextParams = cp;
    }

    /**
     * envHandle is zeroed first so initialize cannot recreate the context. The environment is
     * asked to close it while handle is still set, and handle is zeroed only afterwards.
     */
    @Override
    public void close()
    {
        envHandle = 0;
        environment.closeContext(this);
        handle = 0;
    }
    
    /**
     * Throws after close, when no definition is set, or when the native call does not return
     * BT_OK. handle is assigned only on success, so a failure leaves it unchanged.
     */
    void initialize() 
        throws RLPOrphanContextException, RLPException
    {
        if (envHandle == 0)
        {
            throw new RLPOrphanContextException("Cannot reinitialize closed context.");
        }

        // One-element array used as an out-parameter that the native call fills with the new
        // handle.
        long[] outHandle = new long[1];

        final int jniError;
        String contextDefinition = contextParams.getContextDefinition();
        if (contextDefinition == null)
        {
            throw new RLPException(null, "No context definition.  Call ContextParameters.setContextDefinition.");
        }
        jniError = jni.env_get_context_from_buffer(envHandle, contextParams.getContextDefinition(), outHandle);

        if (jniError != BT_OK)
        {
            throw new RLPException(jniError, "Failed to create context.");
        }

        handle = outHandle[0];
    }
    
    // Throws rather than returning a zero handle.
    private long getHandleCheckForCleanup()
    {
        // The context's own handle is checked before the environment's, so a closed context gets
        // the first message even when its environment is also closed.
        if (handle == 0)
        {
            throw new RLPOrphanContextException("Operation on closed context or context of closed environment.");
        }
        // report use after the environment was closed with something more meaningful
        if (environment.getHandle() == 0)
        {
            throw new RLPOrphanContextException("Operation on context of closed environment.");           
        }
        return handle;
    }
    
    @Override
    public void startDocument()
    {
        jni.start_document(getHandleCheckForCleanup());
    }
    
    @Override
    public void endDocument()
    {
        jni.end_document(getHandleCheckForCleanup());
    }
    
    @Override
    public void process(String filename, String encoding, LanguageCode language) 
        throws RLPException
    {
        // Replacing null with UNKNOWN lets languageID() be called. Every process overload does the
        // same.
        if (language == null)
            language = LanguageCode.UNKNOWN;
        int rv = jni.process_file(getHandleCheckForCleanup(), filename, encoding,
                                  language.languageID(),
                                  null);
        // Any native result other than BT_OK becomes an RLPException carrying that code.
        if (rv != BT_OK)
           throw new RLPException(rv, "Failed to process buffer");
    }
    
    @Override
    public void process(String filename, String encoding, LanguageCode language, String forceMimeType) 
        throws RLPException
    {
        if (language == null)
            language = LanguageCode.UNKNOWN;
        int rv = jni.process_file(getHandleCheckForCleanup(), filename, encoding,
                                  language.languageID(),
                                  forceMimeType);
        if (rv != BT_OK)
           throw new RLPException(rv, "Failed to process buffer");
    }
    
    @Override
    public void process(ByteBuffer data, String custEncoding, LanguageCode language) 
        throws RLPException
    {
        if (language == null)
            language = LanguageCode.UNKNOWN;

        // A direct buffer is handed to native code with its position and limit as bounds; the Java
        // side does not move its position.
        if (data.isDirect())
        {
            int rv = jni.process_byte_buffer(getHandleCheckForCleanup(), data, data.position(), data.limit(), custEncoding,
                                             language.languageID(),
                                             null);
            if (rv != BT_OK)
                throw new RLPException(rv, "Failed to process buffer");
        }
        else if (data.hasArray())
        {
            // A heap buffer passes its backing array. arrayOffset is added because the buffer may
            // start partway into the array. Example: arrayOffset 10, position 2, limit 8 gives
            // offset 12 and length 6.
            process(data.array(), data.arrayOffset() + data.position(), 
                    data.limit() - data.position(), custEncoding, language);
        }
        else
        {
            // Buffers without an accessible array, such as read-only ones, are copied into a new
            // array. data.get advances the buffer's position to its limit, unlike the other two
            // branches.
            int size = data.limit() - data.position();
            byte[] dataArray = new byte[size];
            data.get(dataArray);
            process(dataArray, 0, size, custEncoding, language);
        }
    }
    
    @Override
    public void process(ByteBuffer data, String custEncoding, LanguageCode language, String forceMimeType) 
        throws RLPException
    {
        if (language == null)
            language = LanguageCode.UNKNOWN;

        // Same three-way dispatch as the overload above, carrying forceMimeType through every
        // branch.
        if (data.isDirect())
        {
            int rv = jni.process_byte_buffer(getHandleCheckForCleanup(), data, data.position(), data.limit(), custEncoding,
                                             language.languageID(),
                                             forceMimeType);
            if (rv != BT_OK)
                throw new RLPException(rv, "Failed to process buffer");
        }
        else if (data.hasArray())
        {
            process(data.array(), data.arrayOffset() + data.position(), 
                    data.limit() - data.position(), custEncoding, language, forceMimeType);
        }
        else
        {
            int size = data.limit() - data.position();
            byte[] dataArray = new byte[size];
            data.get(dataArray);
            process(dataArray, 0, size, custEncoding, language, forceMimeType);
        }
    }
    
    @Override
    public void process(byte[] data, int offset, int length, String encoding,  LanguageCode language) 
        throws RLPException
    {
        if (language == null)
            language = LanguageCode.UNKNOWN;
        // Passes null as the MIME type; the overload below passes forceMimeType in that place.
        int rv = jni.process_byte_array(getHandleCheckForCleanup(), data, offset, length, encoding, language.languageID(), null);
        if (rv != BT_OK)
            throw new RLPException(rv, "Failed to process buffer");
    }
    
    @Override
    public void process(byte[] data, int offset, int length, String encoding, LanguageCode language, String forceMimeType) 
        throws RLPException
    {
        if (language == null)
            language = LanguageCode.UNKNOWN;
        int rv = jni.process_byte_array(getHandleCheckForCleanup(), data, offset, length, encoding, language.languageID(), forceMimeType);
        if (rv != BT_OK)
            throw new RLPException(rv, "Failed to process buffer");
    }
    
    @Override
    public void process(char[] data, int offset, int length, LanguageCode language) 
        throws RLPException
    {
        if (language == null)
            language = LanguageCode.UNKNOWN;
        int rv = jni.process_char_array(getHandleCheckForCleanup(), data, offset, length, language.languageID());
        if (rv != BT_OK)
            throw new RLPException(rv, "Failed to process buffer");
    }
    
    @Override
    public void process(CharBuffer data, LanguageCode language)
        throws RLPException
    {
        if (language == null)
            language = LanguageCode.UNKNOWN;

        // Same direct, array-backed and copied paths as the ByteBuffer overloads, in UTF-16 chars
        // and without a MIME type.
        if (data.isDirect())
        {
            int rv = jni.process_char_buffer(getHandleCheckForCleanup(), data, data.position(), data.limit(), language.languageID());
            if (rv != BT_OK)
                throw new RLPException(rv, "Failed to process buffer");
        }
        else if (data.hasArray())
        {
            process(data.array(), data.arrayOffset() + data.position(), 
                    data.limit() - data.position(), language);
        }
        else
        {
            int size = data.limit() - data.position();
            char[] dataArray = new char[size];
            // As with ByteBuffer, this get leaves the CharBuffer's position at its limit.
            data.get(dataArray);
            process(dataArray, 0, size, language);
        }
    }

    @Override
    public void process(String data, LanguageCode language) throws RLPException
    {
        if (language == null)
            language = LanguageCode.UNKNOWN;
        int rv = jni.process_string(getHandleCheckForCleanup(), data, language.languageID());
        if (rv != BT_OK)
            throw new RLPException(rv, "Failed to process buffer");
    }

    /**
     * Returns the native view of notice n; BufferResultAccess sets its byte order before reading
     * it.
     */
    ByteBuffer getRawData(int n)
    {
        return jni.get_view_of_notice(getHandleCheckForCleanup(), n);
    }

    /**
     * Gathers metadata, the singleton int value and the raw view for one notice. That takes
     * several native calls, each of which checks the handle again.
     */
    NoticeInfo getViewOfNotice(int n)
    {
        NoticeInfo ni = new NoticeInfo();
        NoticeMetadataInfo nmdi = getNoticeMetadata(n);
        ni.metadataName = nmdi.name;
        ni.metadataArrayType = nmdi.arrayType;
        ni.metadataType = nmdi.noticeDataType;
        ni.noticeDataPointer = getSingletonIntNotice(n);
        ni.noticeDataView = getRawData(n);
        return ni;
    }

    int getSingletonIntNotice(int n)
    {
        return jni.get_singleton_int_notice(getHandleCheckForCleanup(), n);
    }

    /**
     * Allocates a fresh NoticeMetadataInfo that the native call fills in place. BufferResultAccess
     * treats a null name as no metadata.
     */
    NoticeMetadataInfo getNoticeMetadata(int n)
    {
        NoticeMetadataInfo nmi = new NoticeMetadataInfo();
        jni.ctx_fill_metadata(getHandleCheckForCleanup(), n, nmi);
        return nmi;
    }

    @Override
    public void setProperty(String key, String value) 
        throws RLPException
    {
        jni.context_set_property(getHandleCheckForCleanup(), key, value);
    }
    
    @Override
    public String getProperty(String key) 
        throws RLPException
    {
        return jni.context_get_property(getHandleCheckForCleanup(), key);
    }

    @Override
    public void destroyResultStorage() 
        throws RLPException
    {
        jni.context_destroy_result_storage(getHandleCheckForCleanup());
    }
    
    @Override
    public String getProcessorReport()
    {
        return jni.ctx_get_processor_report(getHandleCheckForCleanup());
    }
    
    /**
     * The phantom reference is only stored and returned by these two accessors; nothing else in
     * this class uses it.
     */
    PhantomReference<ContextImplementation> getCleanupReference() {
        return cleanupReference;
    }
    void setCleanupReference(PhantomReference<ContextImplementation> cleanupReference) {
        this.cleanupReference = cleanupReference;
    }

}
