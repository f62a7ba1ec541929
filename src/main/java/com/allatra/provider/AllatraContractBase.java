/*
 * Holds one shared Uri, parsed once, for the content provider authority.
 */
package com.allatra.provider;

import android.net.Uri;

public class AllatraContractBase {

  public static final Uri AUTHORITY_URI = Uri.parse("content://com.boost.voice");
}
