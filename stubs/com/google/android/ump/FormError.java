// Stand-in for the Google User Messaging Platform SDK (not served by Maven Central): a consent
// error (never produced here, updates and form loads always succeed). Written for this project; see
// README.
package com.google.android.ump;

public class FormError {
}
