package bn.ereader.receivers;

/** Told by LendMeOfferSentReceiver that a lending offer was sent. */
public interface OfferSentListener {
    void onOfferSent();
}
