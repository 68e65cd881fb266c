package com.dorrolia.rlp;

/**
 * The class <code>RLPException</code> is the exception class thrown by the RLP library methods.
 * <p/>
 * It is possible to read the error code from an RLPException, but be aware that the error code will be zero if it
 * was not constructed with one.
 */
public class RLPException extends Exception {
    private static final long serialVersionUID = 4028170361570710517L;
    private int errorCode;

    public RLPException() {
        super();
        errorCode = 0;
    }

    /**
     * The code ec is kept for toString(); zero means no code and adds no suffix.
     */
    public RLPException(int ec, String es) {
        super(es);
        errorCode = ec;
    }

    /**
     * errorCode stays 0 here, so toString() shows no error code text.
     */
    public RLPException(Throwable cause, String es) {
        super(es, cause);
    }

    public RLPException(String string) {
        super(string);
    }

    public int errorCode() {
        return errorCode;
    }

    public String toString() {
        String msg = super.toString();
        // The native error string is looked up only for a nonzero code, so an exception built
        // without a code never calls into jni.
        if (errorCode != 0) {
            msg += " (Error code: " + jni.getErrorString(errorCode) + ")";
        }
        return msg;
    }
}
