/*
 * Relays the launching intent's data URI to an app that can view it, then closes without showing
 * anything.
 */
package com.dp.zyromod.today;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class BrowserRedirectActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Uri url = getIntent().getData();
    if (url != null) {
      Intent browserIntent = new Intent(Intent.ACTION_VIEW, url);
      startActivity(browserIntent);
    }

    // Runs whether or not a URI was present, so this activity never stays open.
    finish();
  }
}
