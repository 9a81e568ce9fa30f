/*
 * Checked exception that wraps the SQL, naming or other exception behind a failed transaction.
 */
package net.obj.transaction;

public class TransactException extends Exception {

  private static final long serialVersionUID = 1L;

  public TransactException(Exception cause) {
    super(cause);
  }
}
