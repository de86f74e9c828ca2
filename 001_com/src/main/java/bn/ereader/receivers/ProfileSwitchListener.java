package bn.ereader.receivers;

/** Told by ProfileSwitchReceiver that the current profile changed. */
public interface ProfileSwitchListener {
    void onProfileSwitched(long newProfileId, long timestamp);
}
