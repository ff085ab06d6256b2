package solrafen.faspmanager;

/**
 * Represents an error in the manager.
 */
public class FaspManagerException extends Exception {

   /**
    * Serialization version of the class.
    */
   private static final long serialVersionUID = 3549153729363738614L;

   public FaspManagerException() {
      super();
   }

   public FaspManagerException(String message) {
      super(message);
   }

   /**
    * Keeps the underlying cause, such as an I/O failure, attached to the manager error for
    * callers.
    */
   public FaspManagerException(String message, Throwable cause) {
      super(message, cause);
   }

   public FaspManagerException(Throwable cause) {
      super(cause);
   }

}
