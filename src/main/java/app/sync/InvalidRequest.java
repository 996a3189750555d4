/*
 * Marks a rejected request; id is null when no valid id could be read.
 */
package app.sync;

public final class InvalidRequest extends BridgeParse {
    public final Long id;

    public InvalidRequest(Long id) {
        this.id = id;
    }
}
