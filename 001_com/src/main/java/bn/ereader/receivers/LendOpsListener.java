package bn.ereader.receivers;

/** Told by LendOpsReceiver of the result of a lending operation. */
public interface LendOpsListener {
    void onLendOpResult(String action, String errorStatusCode, String errorDescription);
}
