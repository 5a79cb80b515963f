/**
 * Stand-in object that equals null (and itself) and prints as "null".
 */
final class NullSentinel {

    /**
     * The constructor is private, so instances can only be created within this class.
     */
    private NullSentinel() {
    }

    public final boolean equals(Object other) {
        if (other == null || other == this) {
            return true;
        }
        return false;
    }

    public final String toString() {
        return "null";
    }

}
