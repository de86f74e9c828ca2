package bn.ereader.receivers;

/** Told by LendMeCheckOffersReceiver to look for new lending offers. */
public interface CheckOffersListener {
    void onCheckOffers();
}
