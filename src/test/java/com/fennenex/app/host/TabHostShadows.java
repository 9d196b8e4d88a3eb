package com.fennenex.app.host;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Empty replacement shadows for Robolectric's legacy TabActivity, ActivityGroup, TabHost and TabSpec
 * shadows, so that the real framework builds Main's tabs and starts their activities (registered in
 * robolectric.properties).
 */
public final class TabHostShadows {

  /**
   * Only a holder for the nested shadow classes.
   */
  private TabHostShadows() {
  }

  @Implements(ActivityGroup.class)
  public static class RealActivityGroup extends ShadowActivity {
  }

  @Implements(TabActivity.class)
  public static class RealTabActivity extends RealActivityGroup {
  }

  @Implements(TabHost.class)
  public static class RealTabHost extends ShadowViewGroup {
  }

  @Implements(TabHost.TabSpec.class)
  public static class RealTabSpec {
  }

  /** LocalActivityManager asks this class, whose real code fails outside a device. */
  @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
      isInAndroidSdk = false)
  public static class NoSdkSandbox {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
      return false;
    }
  }
}
