/*
 * Builds third-party ad controllers by reflection from the network name in ExternalBannerInfo,
 * matched case-insensitively. Each method maps a network to a fully qualified class name, loads it
 * with Class.forName and calls a public two-argument constructor. Any failure is logged and null
 * is returned, so callers must handle null. Unknown networks leave the name empty, which fails to
 * load and also gives null. For adcolony the video method first tries to reuse an existing
 * controller from a public static field named instance.
 */
package com.evvavo.sdk.android.view.thirdParty;

import android.app.Activity;

import com.evvavo.sdk.android.AdsLogger;
import com.evvavo.sdk.android.datasource.dataobjects.ExternalBannerInfo;
import com.evvavo.sdk.android.view.BaseBannerView;

import java.lang.reflect.Constructor;

public class ExternalBannerFactory {

    public static ExternalBannerController createBannerController(BaseBannerView baseBannerView, ExternalBannerInfo bannerInfo){
        String className = "";
        // Calling equalsIgnoreCase on the literal means a null network simply fails the match
        // here.
        if ("admob".equalsIgnoreCase(bannerInfo.getNetwork())){
            className = "com.evvavo.sdk.android.view.thirdParty.AdmobBannerController";
        }
        ExternalBannerController bannerController = null;
        try {
            Class <?> cls = Class.forName(className);
            // getConstructor finds only public constructors, so the target class needs a public
            // one taking exactly (BaseBannerView, ExternalBannerInfo).
            Constructor<?> ctor = cls.getConstructor(BaseBannerView.class, ExternalBannerInfo.class);
            bannerController = (ExternalBannerController) ctor.newInstance(baseBannerView,bannerInfo);
        } catch (Exception e) {
            // Catches ClassNotFoundException (empty name or class not on the classpath),
            // NoSuchMethodException, instantiation errors and ClassCastException; each leaves the
            // result null.
            AdsLogger.error("Can't create external banner controller: " + className, e);
        }

        return bannerController;
    }

    public static ExternalFullscreenBannerController createFullScreenBannerController(Activity activity, ExternalBannerInfo bannerInfo){
        String className = "";
        if (bannerInfo.getNetwork().equalsIgnoreCase("admob")){
            className = "com.evvavo.sdk.android.view.thirdParty.AdmobFullscreenBannerController";
        }
        ExternalFullscreenBannerController bannerController = null;
        try {
            Class <?> cls = Class.forName(className);
            // The target needs a public (Activity, ExternalBannerInfo) constructor.
            Constructor<?> ctor = cls.getConstructor(Activity.class, ExternalBannerInfo.class);
            bannerController = (ExternalFullscreenBannerController) ctor.newInstance(activity, bannerInfo);
        } catch (Exception e) {
            AdsLogger.error("Can't create external fullscreen banner controller: " + className, e);
        }

        return bannerController;
    }


    public static ExternalVideoBannerController createVideoBannerController(Activity activity, ExternalBannerInfo bannerInfo) {
        String className = "";
        // A network of "Vungle" or "VUNGLE" selects the same branch as "vungle".
        if (bannerInfo.getNetwork().equalsIgnoreCase("applifier")) {
            className = "com.evvavo.sdk.android.view.thirdParty.ApplifierBannerController";
        } else if (bannerInfo.getNetwork().equalsIgnoreCase("appscotch")) {
            className = "com.evvavo.sdk.android.view.thirdParty.AppScotchBannerController";
        } else if (bannerInfo.getNetwork().equalsIgnoreCase("vungle")){
            className = "com.evvavo.sdk.android.view.thirdParty.VungleBannerController";
        } else if (bannerInfo.getNetwork().equalsIgnoreCase("adcolony")){
            className = "com.evvavo.sdk.android.view.thirdParty.AdColonyBannerController";
            try {
                Class cls = Class.forName(className);
                // get(null) reads the static field. When it is null or the lookup throws, control
                // falls through to the constructor path below with className still set to the
                // AdColony class.
                Object bannerController = cls.getField("instance").get(null);
                if (bannerController != null) {
                    ((AdColonyBannerController)bannerController).setExternalBannerInfo(bannerInfo);
                    return (ExternalVideoBannerController) bannerController;
                }
            } catch (Exception e) {
                AdsLogger.error("Can't create external video banner controller: " + className, e);
            }

        }
        // Reached for every network except an adcolony request whose shared instance was found.
        ExternalVideoBannerController bannerController = null;
        try {
            Class <?> cls = Class.forName(className);
            Constructor<?> ctor = cls.getConstructor(Activity.class, ExternalBannerInfo.class);
            bannerController = (ExternalVideoBannerController) ctor.newInstance(activity, bannerInfo);
        } catch (Exception e) {
            AdsLogger.error("Can't create external video banner controller: " + className, e);
        }

        return bannerController;
    }
}
