/*
 * The home screen activity: it shows activity_main and starts GameActivity when its Play button is
 * clicked, and the tests find it as the app's launcher.
 */
package com.mellevia.fashiongirlselfie;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/** The home screen: its Play button opens the game screen. */
public class MainActivity extends ParentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.playButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // MainActivity.this is needed because inside the anonymous listener, this is the
                // listener, not a Context.
                startActivity(new Intent(MainActivity.this, GameActivity.class));
            }
        });
    }
}
