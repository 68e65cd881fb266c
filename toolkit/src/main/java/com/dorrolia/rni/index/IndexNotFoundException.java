package com.dorrolia.rni.index;

/**
 * An exception to indicate that the index was not found.
 */

public class IndexNotFoundException extends NameIndexStoreException {
	/**
	 * Fixed serial version so serialized instances stay readable across builds of this class.
	 */
	private static final long serialVersionUID = 3006357963450633932L;

	/**
	 * Each constructor forwards unchanged to NameIndexStoreException, so callers catching that
	 * type also see this one.
	 */
	public IndexNotFoundException(){
		super();
	}
	
	public IndexNotFoundException(String explanation){
		super(explanation);
	}
	
	public IndexNotFoundException(Throwable cause){
		super(cause);
	}
	
	public IndexNotFoundException(String explanation, Throwable cause){
		super(explanation,cause);
	}
}
