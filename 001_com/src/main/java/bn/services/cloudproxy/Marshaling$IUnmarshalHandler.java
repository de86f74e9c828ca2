package bn.services.cloudproxy;

import com.bn.protocol.ResponseError;

import java.util.List;

/**
 * For each response, unmarshal calls either handleError alone, or handleResponse then
 * handleNotifications.
 */
public interface Marshaling$IUnmarshalHandler {
	public abstract void handleError(int errorCode);

	public abstract void handleNotifications(List notifications);

	public abstract void handleResponse(byte[] payload, byte[] error, ResponseError authError);
}
