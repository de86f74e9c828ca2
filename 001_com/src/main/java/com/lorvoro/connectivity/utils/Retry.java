package com.lorvoro.connectivity.utils;

import java.util.concurrent.Callable;

/*
 * Call the given 'task' until it goes successful or we've tried too many times
 * (configurable).  Callable invocation failures and 'null' values will trigger a
 * retry.  If the Callable fails an exception will be propagated.  Each retry is
 * separated by 'sleep' with exponential backoff.
 */
public class Retry
{
  private static int mSleep;

  /**
   * Sleeps before every call, the first included, and doubles the delay after each failure or null
   * result. For example, sleep 100 gives waits of 100, 200, 400 ms. Interruption is rethrown at
   * once, and null is returned if no call yields a value.
   */
  public static <V> V attempt(Callable<V>task, int maxAttempts, int sleep) throws Exception
  {
    int mSleep = sleep;
      V result = null;
      int attemptNo = 1;
      
      while (true)
      {
          try 
          {
              if (attemptNo > 0 && sleep > 0)
              {
                  Thread.sleep(mSleep);
              }
              
              result = task.call();
          }
          catch (InterruptedException  e) 
          {
              throw e;
          }
          catch (Exception e) 
          { 
              mSleep =  2 * mSleep;
              attemptNo += 1;
              if (attemptNo > maxAttempts)
            	  throw e;
              continue;
          }

          if (result != null)
          {
              break;
          }
          else 
          {
        	  mSleep =  2 * mSleep;
              attemptNo += 1;
          }

          if (attemptNo > maxAttempts) 
          {
              break;
          }
      }

      return result; 
  }
}
