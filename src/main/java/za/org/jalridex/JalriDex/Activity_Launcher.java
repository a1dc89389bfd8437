/*
 * Launcher activity that loads the app configuration, copies a non-empty defaultArticleID extra
 * into the article cache's search query, then starts the splash screen and finishes itself, so the
 * launcher does not stay on the back stack.
 */
package za.org.jalridex.JalriDex;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrarel.greatwhitelabel.Activity_SplashScreen;
import com.jalrarel.greatwhitelabel.AppConfig;
import com.jalrarel.greatwhitelabel.ArticleCache;

public class Activity_Launcher extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //initialize the app configuration; failures are ignored
        try {
            AppConfig.initialize(this).loadConfig();
        }
        catch (Exception e) {

        }

        // The null check runs first, so equals is never called on a missing extra.
        if(getIntent().getStringExtra("defaultArticleID")!=null && !getIntent().getStringExtra("defaultArticleID").equals(""))
        {
            ArticleCache.getInstance().searchQuery = getIntent().getStringExtra("defaultArticleID");
            getIntent().removeExtra("defaultArticleID");
        }
        Intent intent = new Intent(this, Activity_SplashScreen.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.nothing, R.anim.nothing);


    }
}
