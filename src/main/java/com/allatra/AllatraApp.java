/*
 * Initializes the talk core with the provider authority URI after the base application setup has
 * run.
 */
package com.allatra;

import com.allatra.provider.AllatraContractBase;

public class AllatraApp extends AbsAllatraApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        AllatraTalkCore.init(AllatraContractBase.AUTHORITY_URI);
    }
}
