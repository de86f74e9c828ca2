/*
 * Holds the arguments of one cloud request in public fields that callers fill and read directly;
 * RequestStatus keeps one to answer command() for the status of that request.
 */
package com.bn.cloud;

/**
 * The arguments of one cloud request, as they travel in a RequestParcel.
 */
class RequestArgs {
    public BnCloudRequest.Protocol protocol;
    public String command;
    public String version;
    public byte[] message;
    public long timeout;
    public BnCloudRequest.Priority priority;
    public String identifier;

    /**
     * Leaves every field null or zero; RequestStatus.commandOnly uses it and sets just the
     * command.
     */
    RequestArgs() {
    }

    RequestArgs(BnCloudRequest.Protocol protocol, String command, String version, byte[] message,
            long timeout, BnCloudRequest.Priority priority) {
        this(protocol, command, version, message, timeout, priority, null);
    }

    RequestArgs(BnCloudRequest.Protocol protocol, String command, String version, byte[] message,
            long timeout, BnCloudRequest.Priority priority, String identifier) {
        this.protocol = protocol;
        this.command = command;
        this.version = version;
        this.message = message;
        this.timeout = timeout;
        this.priority = priority;
        this.identifier = identifier;
    }

    @Override
    public String toString() {
        // Command and version are joined by V: command Sync, version 1 and timeout 30000 give
        // "<protocol> SyncV1 timeout=30000 priority=<priority> id=null" when no identifier was
        // set.
        return protocol + " " + command + "V" + version + " timeout=" + timeout + " priority=" + priority
                + " id=" + identifier;
    }
}
