/*
 * Activity with no layout or behaviour beyond the base onCreate.
 */
package evnedor.android.activities;

import android.app.Activity;
import android.os.Bundle;

public class SmsServerComposeActivity extends Activity {
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
}
