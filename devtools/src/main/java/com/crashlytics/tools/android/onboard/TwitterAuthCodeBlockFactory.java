package com.crashlytics.tools.android.onboard;

/**
 * Layout code for the sign-in button that the Twitter module brings.
 */
public class TwitterAuthCodeBlockFactory {

  /**
   * Every line of the element starts with the given indent, which may begin with a line
   * separator; attribute lines are indented four spaces further.
   */
  public static String getLoginButton(String indent) {
    return indent + "<com.twitter.sdk.android.core.identity.TwitterLoginButton"
        + indent + "    android:id=\"@+id/twitter_login_button\""
        + indent + "    android:layout_width=\"wrap_content\""
        + indent + "    android:layout_height=\"wrap_content\" />";
  }
}
