/*
 * Single-method callback that receives a long id when a request is made.
 */
package request;

public interface RequestListener 
{
	public  void request(long Id); 
	
}
