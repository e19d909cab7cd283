/*
 * Shows an animated GIF explanation screen and closes itself three seconds after it is created,
 * using a Timer.
 */
package com.norvilio.forrest_s;

import android.app.Activity;
import android.os.Bundle;

import com.norvilio.forrest_s.view.GifView;

import java.util.Timer;
import java.util.TimerTask;

public class QueuExplainActivity extends Activity {
    private GifView gif;
    private Timer timer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queu_explain);
        gif= (GifView) findViewById(R.id.queue_explain_gif);
        gif.setMovieResource(R.drawable.move);
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                finish();
            }
        },3000);

    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer drops the pending finish when the screen is left before the three
        // seconds pass.
        timer.cancel();
        super.onDestroy();
    }
}
