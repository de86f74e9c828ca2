package bn.services.cloudproxy;

/**
 * Progress report for one request. Subclasses supply the id and the current stage; toString only
 * formats them.
 */
public abstract class BnCloudRequestProgress {
    /**
     * The BnCloudRequestService progess indicators.
     */
    public enum BnCloudRequestStage {
        UNKNOWN,

        /**
         * Indicates an ongoing authentication attempt.
         */
        WAITING_FOR_AUTHENTICATION,

        /**
         * Indicates an ongoing request to the cloud.
         */
        COMMUNICATING_WITH_CLOUD,
    }

    public abstract long requestId();

    public abstract BnCloudRequestStage requestStage();

    @Override
    public String toString() {
        return "BnCloudRequestProgress[id= " + requestId() + " stage= "
                + requestStage() + "]";
    }
}
