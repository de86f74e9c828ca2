/*
 * Describes one call to the cloud proxy. The constructors check command, version, message and
 * timeout, then pack them with protocol, priority and client id into a RequestArgs that the
 * accessors read. The two shorter constructors fill in a null client id and a false auth-skip
 * flag. A per-instance hash is derived at construction and can be replaced through setHash.
 */
package bn.services.cloudproxy;

public class BnCloudRequest {
    /**
     * The priority levels supported by the CloudRequestService
     */
    public enum Priority {
        /**
         * HIGH sends a request to the service's high-priority executor and HTTP service; every
         * other value, UNKNOWN included, uses the default ones.
         */
        UNKNOWN, DEFAULT, HIGH;
    }

    /**
     * The communication protocol used with the proxy.
     */
    public enum Protocol {
        UNKNOWN,

        /**
         * (GPB) - Google Protocol Buffers.
         */
        GPB,;

    }

    private RequestArgs m_args;
    private long m_hash;
    private boolean syncWithoutUserAuth = false;

    public BnCloudRequest(final Protocol protocol,
            final String command, final String version, final byte[] message,
            final long timeout, final Priority pr) {
        this(protocol, command, version, message, timeout, pr, null);
    }

    public BnCloudRequest(final Protocol protocol,
            final String command, final String version, final byte[] message,
            final long timeout, final Priority pr,
            final String client_id) {
        this(protocol, command, version, message, timeout, pr, client_id, false);
    }

    public BnCloudRequest(final Protocol protocol,
            final String command, final String version, final byte[] message,
            final long timeout, final Priority pr,
            final String client_id, boolean syncWithoutUserAuth) {
        // The checks run before any field is set, so a bad argument throws
        // IllegalArgumentException with no partial object. Protocol, priority and client id are
        // not checked and may be null.
        validateCommand(command);
        validateVersion(version);
        validateMessage(message);
        validateTimeout(timeout);
        m_args = new RequestArgs(protocol, command, version, message, timeout,
                pr, client_id);
        // This combines the default identity hashCode with the wall-clock millis by XOR, so two
        // requests built in the same millisecond differ only by their hash codes.
        m_hash = this.hashCode() ^ System.currentTimeMillis();
        this.syncWithoutUserAuth = syncWithoutUserAuth;
    }

    private static final void validateArgNotNull(final Object arg,
            final String name) {
        if (null == arg) {
            throw new IllegalArgumentException("Invalid argument (null): "
                    + name);
        }
    }

    private static final void validateCommand(final String command) {
        validateArgNotNull(command, "command");
        // Null is rejected first. After that, fewer than three characters fails: "ab" throws while
        // "abc" passes.
        if (command.length() < 3) {
            throw new IllegalArgumentException("Invalid command: '" + command
                    + "'");
        }
    }

    private static final void validateMessage(final byte[] message) {
        // Only null is rejected; an empty array is accepted.
        validateArgNotNull(message, "message");
    }

    private static final void validateTimeout(final long timeout) {
        // Zero and negative values throw. The service multiplies this value by 1000 when it
        // schedules the timeout abort.
        if (timeout <= 0) {
            throw new IllegalArgumentException("Illegal timeout (<= 0): '"
                    + timeout + "'");
        }
    }

    private static final void validateVersion(final String version) {
        validateArgNotNull(version, "version");
        try {
            // Only parsability matters: "2" or "-1" passes, while "v2" or "" throws. The parsed
            // value is discarded and the version stays a String.
            Integer.parseInt(version);
        } catch (final NumberFormatException e) {
            throw new IllegalArgumentException("Invalid version: '" + version
                    + "'");
        }
    }

    public String command() {
        return m_args.command;
    }

    public long hash() {
        return m_hash;
    }

    public String identifier() {
        return m_args.identifier;
    }

    public byte[] message() {
        return m_args.message;
    }

    public Priority priority() {
        return m_args.priority;
    }

    public Protocol protocol() {
        return m_args.protocol;
    }

    public void setHash(long hash) {
        this.m_hash = hash;
    }

    public boolean syncWithoutUserAuth() {
        return this.syncWithoutUserAuth;
    }

    public long timeout() {
        return m_args.timeout;
    }

    @Override
    public String toString() {
        return "BnCloudRequest[" + m_args + "]";
    }

    public String version() {
        return m_args.version;
    }
}
