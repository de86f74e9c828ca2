package com.bn.cloud;

/**
 * A request's status that knows the arguments of the request it answers, at least its command.
 */
abstract class RequestStatus extends BnCloudRequestStatus {
    private final RequestArgs m_args;

    RequestStatus(RequestArgs args) {
        m_args = args;
    }

    /**
     * Arguments that carry only the command, for statuses kept without the whole request.
     */
    static RequestArgs commandOnly(String command) {
        RequestArgs args = new RequestArgs();
        args.command = command;
        return args;
    }

    @Override
    public String command() {
        return m_args.command;
    }

    @Override
    public String identifier() {
        return m_args.identifier;
    }
}
