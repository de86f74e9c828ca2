/*
 * Pairs a request id with a stage. The stage can be given as an enum value or as the name carried
 * by the progress callback.
 */
package com.bn.cloud;

/**
 * The stage one request has reached.
 */
public class BnCloudRequestProgress {
    public enum BnCloudRequestStage {
        UNKNOWN,
        WAITING_FOR_AUTHENTICATION,
        COMMUNICATING_WITH_CLOUD,
    }

    private final long m_requestId;
    private final BnCloudRequestStage m_stage;

    public BnCloudRequestProgress(long requestId, BnCloudRequestStage stage) {
        m_requestId = requestId;
        m_stage = stage;
    }

    /**
     * Takes the stage by name, as the progress callback carries it; an unknown name gives UNKNOWN.
     */
    public BnCloudRequestProgress(long requestId, String stage) {
        this(requestId, toStage(stage));
    }

    /**
     * valueOf needs the exact constant name: "COMMUNICATING_WITH_CLOUD" maps to that stage, while
     * "communicating_with_cloud" or null falls back to UNKNOWN.
     */
    private static BnCloudRequestStage toStage(String stage) {
        try {
            return BnCloudRequestStage.valueOf(stage);
        } catch (IllegalArgumentException | NullPointerException e) {
            return BnCloudRequestStage.UNKNOWN;
        }
    }

    public long requestId() {
        return m_requestId;
    }

    public BnCloudRequestStage requestStage() {
        return m_stage;
    }

    @Override
    public String toString() {
        return "BnCloudRequestProgress[id= " + m_requestId + " stage= " + m_stage + "]";
    }
}
