package credits;

import com.bn.gpb.account.GpbAccount;

/**
 * The account's audiobook credit subscription as the cloud last reported it: its plan, its status
 * (ACTIVE, INACTIVE or NONE), the credits left, when it was cancelled and when the credits expire.
 */
public class CreditSubscription {
    String subscriptionId;
    String status = "NONE";
    int creditCount;
    long canceledDate;
    long lastUpdated;
    int expiryDays = -1;
    long nextCreditDate;

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public String getStatus() {
        return status;
    }

    public int getCreditCount() {
        return creditCount;
    }

    public long getCanceledDate() {
        return canceledDate;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public int getExpiryDays() {
        return expiryDays;
    }

    /** When the plan next renews and grants its credits (0 when not known). */
    public long getNextCreditDate() {
        return nextCreditDate;
    }

    public boolean isActive() {
        return "ACTIVE".equals(status);
    }

    /** Takes what the cloud's subscription details say. */
    public void applyResponse(GpbAccount.CreditSubscriptionResponseV1 response) {
        subscriptionId = response.getSubscriptionDetailsCount() > 0 ? response.getSubscriptionDetails(0).getEan() : null;
        setStatus(response.hasSubscriptionStatus() ? response.getSubscriptionStatus() : "NONE",
                response.getTotalAvailableCredit(), response.getCanceledSubscriptionDate(),
                System.currentTimeMillis(), response.getExpiryDays());
    }

    /** A plan bought: it is active with the credits the cloud counts. */
    public void applyPurchase(String ean, int totalAvailableCredit) {
        subscriptionId = ean;
        setStatus("ACTIVE", String.valueOf(totalAvailableCredit), 0, System.currentTimeMillis(), expiryDays);
    }

    /** A new status with the credits left (as the cloud writes the number), at the time given. */
    public void setStatus(String status, String totalAvailableCredit, long canceledDate, long now, int expiryDays) {
        this.status = status;
        try {
            creditCount = Integer.parseInt(totalAvailableCredit.trim());
        } catch (NumberFormatException e) {
            creditCount = 0;
        }
        this.canceledDate = canceledDate;
        this.lastUpdated = now;
        this.expiryDays = expiryDays;
    }

    /** A plan bought at the confirmed price: its status and the credits the cloud counts, at the time given. */
    public void setPurchase(String ean, String status, float price, int totalAvailableCredit, long nextRenewDate, long now) {
        subscriptionId = ean;
        this.status = status;
        creditCount = totalAvailableCredit;
        lastUpdated = now;
        nextCreditDate = nextRenewDate;
    }
}
