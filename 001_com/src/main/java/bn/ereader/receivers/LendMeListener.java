package bn.ereader.receivers;

/** The screen that a LendMeActivityReceiver serves. */
public interface LendMeListener {
}
