package bn.ereader.receivers;

/** Told by UserChangedReceiver that the signed-in user changed. */
public interface UserChangedListener {
    void onUserChanged();
}
