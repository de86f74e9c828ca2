package bn.ereader.receivers;

/** Told by CloudReceiver when the cloud service has shut down. */
public interface CloudShutdownListener {
    void onCloudShutdownComplete();
}
