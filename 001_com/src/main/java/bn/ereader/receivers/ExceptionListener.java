package bn.ereader.receivers;

/** Told by GeneralExceptionReceiver of an error message to show. */
public interface ExceptionListener {
    void onGeneralException(String message);
}
