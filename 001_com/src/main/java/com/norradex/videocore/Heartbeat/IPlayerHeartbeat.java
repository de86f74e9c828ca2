/*
 * Callback that receives the playback position in seconds on each heartbeat.
 */
package com.norradex.videocore.Heartbeat;

public interface IPlayerHeartbeat {

    public Boolean onHeartbeat(int playerHeatbeatValue);

}
