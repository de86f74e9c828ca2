/*
 * Plays audio on behalf of a script running in the activity's WebView. The script asks it to load
 * a URL and to seek, and the player answers by evaluating reader JavaScript callbacks for
 * prepared, seeked and ended events. Calls follow MediaPlayer's order: loadFromUrl registers the
 * listeners and starts async preparation, and seekToTime is valid only once the prepared callback
 * has fired. Each reply carries the stored playId so the page can match answers to requests.
 */
package reader.ui;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.webkit.WebView;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.epub3.EPub3ReaderActivity;

import java.io.IOException;

public class JsAudioPlayer extends MediaPlayer
        implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener{

    String audioUrl;
    int playId;
    /**
     * Only stored and echoed back in the prepared callback; this class never seeks to it.
     */
    double seekBegin;
    /**
     * Seconds requested by the last seekToTime, reported as newCurrentTime once the seek
     * completes.
     */
    double currentTime;
    EPub3ReaderActivity activity;

    public JsAudioPlayer(EPub3ReaderActivity activity){
        this.activity=activity;
        this.audioUrl=null;
        this.seekBegin=0;
        this.playId=0;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void loadFromUrl(String url,double seekBegin,int playId){
        this.audioUrl=url;
        this.seekBegin=seekBegin;
        this.playId=playId;
        // MediaPlayer accepts setDataSource only in its idle state, so loading a second URL on the
        // same player requires a reset first. Only IOException is caught here, so state exceptions
        // propagate to the caller.
        try{
            setOnPreparedListener(this);
            setOnCompletionListener(this);
            setOnSeekCompleteListener(this);
            setOnErrorListener(this);

            setAudioStreamType(AudioManager.STREAM_MUSIC);
            setDataSource(audioUrl);
            prepareAsync();
        }catch (IOException e){
            Log.e("JavaScriptAudioPlayer","loadFromUrl: "+e.toString());
        }
    }

    public void seekToTime(double currentTime,int playId){
        // A mismatched playId is only logged. The seek still goes ahead, and the seeked reply
        // carries the stored id rather than the one passed in.
        if(playId!=this.playId){
            Log.w("JavaScriptAudioPlayer","playId Mismatch! mPlayId = "+this.playId+", playId = "+playId);
        }
        // Seconds become rounded milliseconds, so 12.3456 s becomes 12346 ms. The int cast limits
        // a seek to about 24.8 days.
        long seekToTimeMs=Math.round(currentTime*1000);
        // The log shows the previously requested time because currentTime is only updated
        // afterwards.
        Log.d("JavaScriptAudioPlayer","seekTo: mNewCurrentTime = "+this.currentTime+", seekToMs = "+seekToTimeMs);
        this.currentTime=currentTime;
        seekTo((int)seekToTimeMs);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d("JavaScriptAudioPlayer","onCompletion");
        // MediaPlayer callbacks may arrive off the UI thread while WebView calls must run on it,
        // hence the post. When no WebView is available, the notification is skipped.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView view=activity.getWebView();
                if(view!=null){
                    view.evaluateJavascript("ReadiumSDK.reader.onAudioPlayerEnded()",null);
                }
            }
        });
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        Log.d("JavaScriptAudioPlayer","onError: what = "+what+", extra = "+ extra);
        // Returning false lets MediaPlayer go on to call onCompletion, so the page learns that
        // the track ended.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d("JavaScriptAudioPlayer","onPrepared");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView view=activity.getWebView();
                if(view!=null){
                    // The doubles are concatenated with Java's default formatting, so seekBegin
                    // 2.5 and playId 7 produce "{ seekBegin: 2.5, playId: 7 }".
                    view.evaluateJavascript("ReadiumSDK.reader.onAudioPlayerPrepared({ seekBegin: "+seekBegin+", playId: "+playId+" })",null);
                }
            }
        });
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.d("JavaScriptAudioPlayer","onSeekComplete: position = "+mp.getCurrentPosition());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Position is read again inside the runnable, so it can differ from the value
                // logged above. Dividing by 1000.0 gives seconds, so 1500 ms is reported as 1.5.
                int position=mp.getCurrentPosition();
                WebView view=activity.getWebView();
                Log.d("JavaScriptAudioPlayer","onSeekComplete: position = "+position);
                if(view!=null){
                    view.evaluateJavascript("ReadiumSDK.reader.onAudioPlayerSeeked({ currentTime: "+position/1000.0+", newCurrentTime: "+currentTime+", playId: "+playId+" })",null);
                }
            }
        });
    }

    @Override
    public void release() {
        // Playback is stopped first if it is running, and then the parent frees the player's
        // resources.
        if(isPlaying()){
            stop();
        }
        super.release();
    }
}
