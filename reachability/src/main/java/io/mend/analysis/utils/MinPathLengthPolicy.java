package io.mend.analysis.utils;

/**
 * How a recorded minimal path length combines with the path length of an incoming state.
 */
public final class MinPathLengthPolicy {
    private MinPathLengthPolicy() {
    }

    /**
     * A negative existing value means nothing is recorded yet, so the incoming one is taken. Grown
     * content is only as old as the path that brought it, so the incoming value replaces the
     * existing one; the same content on a shorter path lowers it; otherwise the existing value
     * stays.
     */
    public static int combine(int existing, int incoming, boolean contentGrew, boolean incomingEqualsExisting) {
        // Example: existing -1 with incoming 4 gives 4; when content grew, incoming 9 over
        // existing 3 gives 9.
        if (existing < 0 || contentGrew) {
            return incoming;
        }
        if (incomingEqualsExisting) {
            // Example: existing 5 with incoming 3 gives 3, but incoming 7 keeps 5.
            return Math.min(existing, incoming);
        }
        return existing;
    }
}
