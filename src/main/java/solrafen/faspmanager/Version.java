/*
 * Maps each FASP manager version to its short version text and management identifier, and parses
 * either form back.
 */
package solrafen.faspmanager;

public enum Version {
    /**
     * Version 1 of the FASP manager.
     */
    FASP1("1", "FASPMGR 1"),

    /**
     * Version 2 of the FASP manager.
     */
    FASP2("2", "FASPMGR 2");

    public static final Version DEFAULT = FASP2;

    static Version fromString(String version) {
        version = version.trim();
        // Input is trimmed and may match either field, so " 2 " and "FASPMGR 2" both give FASP2;
        // unknown text fails the assertion when assertions are enabled, and otherwise falls back
        // to FASP2.
        for (Version v : Version.values()) { if (v.version.equals(version) || v.mgmtId.equals(version)) { return v; } }
        assert false : version;
        return DEFAULT;
    }

    String mgmtId;

    String version;

    Version(String version, String mgmtId) {
        this.version = version;
        this.mgmtId = mgmtId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return version;
    }
}
