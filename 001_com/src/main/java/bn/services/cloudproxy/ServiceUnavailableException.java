/*
 * Checked exception that carries only a caller-supplied message and adds no fields or behaviour.
 */
package bn.services.cloudproxy;

public class ServiceUnavailableException extends Exception {
	public ServiceUnavailableException(String msg) {
		super(msg);
	}	
}
