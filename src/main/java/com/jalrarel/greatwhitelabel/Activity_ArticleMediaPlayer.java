/*
 * Holds one MediaPlayer per screen, created in onCreate and released in onDestroy. The button
 * starts disabled and only becomes usable in the prepared callback. That callback is also where
 * playback begins and the analytics event fires, so nothing happens before the stream is ready. If
 * setting the source or starting preparation throws, the screen shows a toast and closes itself.
 */
package com.jalrarel.greatwhitelabel;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Plays the "attachment_filename" URL and shows the "attachment_image" URL. Playback starts once
 * the player is prepared; the button pauses and resumes it.
 */
public class Activity_ArticleMediaPlayer extends AppCompatActivity {
    /**
     * Assigned in onCreate after the click listener is installed and released in onDestroy.
     */
    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_media_player);

        final String attachment = getIntent().getStringExtra("attachment_filename");
        ImageLoader.getInstance().displayImage(getIntent().getStringExtra("attachment_image"), (ImageView) findViewById(R.id.media_image));

        final Button button = findViewById(R.id.media_play_button);
        // Kept disabled until onPrepared, so the click handler never touches a player that is
        // still preparing or not yet assigned.
        button.setEnabled(false);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The field is set below before any click can arrive, because the button only
                // becomes enabled in onPrepared.
                if (player.isPlaying()) {
                    player.pause();
                    button.setText("Play");
                } else {
                    player.start();
                    button.setText("Pause");
                }
            }
        });

        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
                button.setText("Pause");
                button.setEnabled(true);
                Analytics.getInstance().onMediaItemLoaded(attachment);
            }
        });

        // Only exceptions thrown at once by these two calls reach the catch; prepareAsync returns
        // immediately and reports success through the prepared listener.
        try {
            player.setDataSource(attachment);
            player.prepareAsync();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "A connection error occurred. Please try again.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player always exists here, since it is created before the source is tried, so a
        // screen that finished after a failed source still releases it.
        player.release();
    }
}
