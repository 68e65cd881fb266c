package com.dorrolia.rni.index;

/**
 * An exception for the improper state/location of the provided index storage location.
 */

public class InvalidIndexStorageException extends NameIndexException{
	/**
	 * Fixed serial version for stable serialized form.
	 */
	private static final long serialVersionUID = -8989259004907406700L;

	/**
	 * Only a message constructor exists, so no cause can be chained when raising this.
	 */
	public InvalidIndexStorageException(String explanation){
		super(explanation);
	}
}
