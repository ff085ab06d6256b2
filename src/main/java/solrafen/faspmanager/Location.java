package solrafen.faspmanager;

/**
 * <b>SUMMARY</b> <br>
 * <p>This is the base interface that defines source and destination locations for
 * the Solrafen Management Interface.
 * The Solrafen Management Interface may be used to submit transfer 
 * instructions to the Solrafen server component. Besides obvious upload and 
 * download commands, management instructions may be used to cancel,
 * pause, resume transfer, retrieve statuses and various session-wide
 * statistics. </p>
 */
public interface Location 
{
    /**
     * Returns the most recent validation error. This exists so that the caller
     * can have a detailed error message for any malformed transfer specification
     * that may cause an error.
     * 
     * @return any problems that have been detected with this location so far.
     */
    public String getValidationError();

    /**
     * Determines whether or not the location is valid.
     * 
     * @return whether or not the location is valid.
     * @see getValidationError
     */
    public boolean validate();

    /**
     * Returns a string representation of the transfer location.
     * 
     * @return a string representation of the transfer location.
     */
    @Override
    public String toString();
}
