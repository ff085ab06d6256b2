package solrafen.faspmanager;

import java.io.Serializable;

/**
 * <b>SUMMARY</b><br>
 * This abstract class represents a location on this machine for the Solrafen Management
 * Interface. See {@link LocalFileTransferLocation}.
 */
public abstract class LocalLocation implements Location, Serializable
{
    /** Class serial version UID. See RemoteLocation's serialVersionUID comment. */
    private static final long serialVersionUID = 6127750218843375110L;
}
