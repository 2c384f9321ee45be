/*
 * Returns a new, empty, mutable list of supported adapter network names on each call.
 */
package com.evvavo.sdk.android.view.thirdParty;

import java.util.ArrayList;
import java.util.List;

public class ExternalAdaptersConfig {

    public static List getSupportedAdapters (){
        List<String> supportedNetworks = new ArrayList<>();
        return supportedNetworks;
    }
}
