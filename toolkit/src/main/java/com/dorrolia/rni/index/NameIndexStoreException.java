package com.dorrolia.rni.index;

/**
 * Signals that an exception occurred storing a name to a {@link NameIndex}.
 */

public class NameIndexStoreException extends NameIndexException {

  /**
   * Fixed so serialized instances stay compatible while the class shape is unchanged.
   */
  private static final long serialVersionUID = -1805639444497167119L;

  /**
   * Default constructor.
   */
  public NameIndexStoreException() {
    // Each constructor only passes its arguments to NameIndexException; this subclass adds no
    // state of its own.
    super();
  }

  /**
   * Constructs with an explanation.
   *
   * @param explanation
   *          explains the exception.
   */
  public NameIndexStoreException(String explanation) {
    super(explanation);
  }

  /**
   * Constructs with a cause.
   *
   * @param cause
   *          the root cause of the exception.
   */
  public NameIndexStoreException(Throwable cause) {
    super(cause);
  }

  /**
   * Constructs with an explanation and a cause.
   *
   * @param explanation
   *          explains the exception.
   * @param cause
   *          the root cause of the exception.
   */
  public NameIndexStoreException(String explanation, Throwable cause) {
    super(explanation, cause);
  }

}
