package com.bn.cloud;

/**
 * One request to the cloud: a command and version with its serialized message, a timeout in
 * seconds and a priority. The identifier is the caller's own tag, handed back in the status.
 */
public class BnCloudRequest {
    public enum Priority {
        UNKNOWN, DEFAULT, HIGH;
    }

    public enum Protocol {
        UNKNOWN, GPB;
    }

    private final RequestArgs m_args;
    private long m_hash;

    public BnCloudRequest(Protocol protocol, String command, String version, byte[] message,
            long timeout, Priority priority) {
        this(protocol, command, version, message, timeout, priority, null);
    }

    public BnCloudRequest(Protocol protocol, String command, int version, byte[] message,
            long timeout, Priority priority) {
        this(protocol, command, String.valueOf(version), message, timeout, priority, null);
    }

    /**
     * Throws IllegalArgumentException for a command shorter than three characters, a version that
     * is not a whole number, a null message or a timeout that is not positive.
     */
    public BnCloudRequest(Protocol protocol, String command, String version, byte[] message,
            long timeout, Priority priority, String identifier) {
        if (command == null || command.length() < 3) {
            throw new IllegalArgumentException("Invalid command: '" + command + "'");
        }
        try {
            Integer.parseInt(version);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid version: '" + version + "'");
        }
        if (message == null) {
            throw new IllegalArgumentException("Invalid argument (null): message");
        }
        if (timeout <= 0) {
            throw new IllegalArgumentException("Illegal timeout (<= 0): '" + timeout + "'");
        }
        m_args = new RequestArgs(protocol, command, version, message, timeout, priority, identifier);
        m_hash = hashCode() ^ System.currentTimeMillis();
    }

    public Protocol protocol() {
        return m_args.protocol;
    }

    public String command() {
        return m_args.command;
    }

    public String version() {
        return m_args.version;
    }

    public byte[] message() {
        return m_args.message;
    }

    public long timeout() {
        return m_args.timeout;
    }

    public Priority priority() {
        return m_args.priority;
    }

    public String identifier() {
        return m_args.identifier;
    }

    public long hash() {
        return m_hash;
    }

    public void setHash(long hash) {
        m_hash = hash;
    }

    @Override
    public String toString() {
        return "BnCloudRequest[" + m_args + "]";
    }
}
