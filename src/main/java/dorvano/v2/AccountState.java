package dorvano.v2;

/** State of the AtomCloud account. */
public class AccountState {
    public enum Kind {
        /** Account is active. */
        OK,
        /** Deletion requested; see {@code purgeAfter}. */
        DELETING,
        /** Account is blocked. */
        BLOCKED,
        /** Session invalid; the user must sign in again. */
        UNAUTHORIZED,
        /** Any other error. */
        UNKNOWN
    }

    public final Kind kind;
    /** Timestamp when kind is DELETING. */
    public final String purgeAfter;
    /** The underlying error, if any. */
    public final ApiError error;

    /**
     * Package-private: states are built only in this package. purgeAfter and error may be null.
     */
    AccountState(Kind kind, String purgeAfter, ApiError error) {
        this.kind = kind;
        this.purgeAfter = purgeAfter;
        this.error = error;
    }
}
