/*
 * Adapts the app to a Nielsen measurement module through NielsenExtention. getExtention asks the
 * factory for the module and keeps it only when it implements the interface. Every other method
 * calls getExtention first and then uses the cached field, logging "not supported" when there is
 * none. initializeSdk builds a JSON configuration from the station call sign, the app version, an
 * sfcode chosen by the module's debug flag, and the module's app id, and hands it to the module.
 * play, stop and the opt-out calls are plain delegations with logging.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONObject;

public class NielsenHelper {

    @Inject
    private ApplicationModuleFactory applicationModuleFactory;
    /**
     * Stays null while the factory's module does not implement NielsenExtention. In that case each
     * call asks the factory again, which returns its cached module.
     */
    private NielsenExtention moduleExtention;
    @Inject
    private TestingHelper testingHelper;
    @Inject
    private Config config;
    /**
     * null means the "multistation" property has not been read yet. It is read once, on the first
     * initializeSdk call, and reused after that.
     */
    private Boolean cachedIsMultistation = null;

    public NielsenExtention getExtention() {
        if (moduleExtention == null) {
            ApplicationModule module = applicationModuleFactory.getModule(ApplicationModule.MODULE_NIELSEN);
            if (module instanceof NielsenExtention)
                moduleExtention = (NielsenExtention) module;
        }
        return moduleExtention;
    }

    public boolean isValid() {
        // Reports false when no extension is available. Otherwise it returns the module's own
        // validity.
        return getExtention() != null ? moduleExtention.isValid() : false;
    }

    public void initializeSdk(Context context, NielsenEventListener listener) {
        if (getExtention() != null) {
            // Only the exact string "1" enables multistation. A null or any other value leaves it
            // off.
            if(cachedIsMultistation == null) cachedIsMultistation = ("1".equals(config.getProperty("multistation"))) ? true : false;
            String appName = "";
            // In multistation builds the multistation call sign is preferred, and the plain call
            // sign is used when that comes back empty.
            if(cachedIsMultistation){
                appName = StationLoaderHelper.getMultistationCallSign(context);
                if(TextUtils.isEmpty(appName)){
                    appName = StationLoaderHelper.getCallSign(context);
                }
            }
            else {
                appName = StationLoaderHelper.getCallSign(context);
            }

            String appVersion = "";
            String sfCode = "";
            String appId = moduleExtention.getAppId();
            boolean isNielsenDebug = moduleExtention.isDebug();

            PackageManager manager = context.getPackageManager();
            PackageInfo info = null;
            try {
                // On NameNotFoundException the error is swallowed and appVersion stays "", which
                // is sent as-is.
                info = manager.getPackageInfo(context.getPackageName(), 0);
                appVersion = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }

            // The debug flag picks the sfcode: true sends "uat-cert", false sends "drm".
            if (isNielsenDebug) {
                sfCode = "uat-cert";
            } else {
                sfCode = "drm";
            }

            JSONObject sdkConfig = new JSONObject();
            try {
                sdkConfig.put("appName", appName);
                sdkConfig.put("appVersion", appVersion);
                sdkConfig.put("sfcode", sfCode);
                sdkConfig.put("appId", appId);
            } catch (Exception e) {
                Log.e(NielsenHelper.class.getSimpleName(), "can't make json", e);
            }
            String configString = sdkConfig.toString();
            LogFactory.get().i(NielsenHelper.class, "Try to Initizalize Nielsen sdk with : " + configString);
            // The module's isValid right after initialization decides which result message gets
            // logged.
            moduleExtention.initializeSdk(context, configString, listener);
            if (moduleExtention.isValid())
                LogFactory.get().i(NielsenHelper.class, "Nielsen Initialized");
            else
                LogFactory.get().i(NielsenHelper.class, "Fail to initialize Nielsen");
        } else
            LogFactory.get().i(NielsenHelper.class, "initialize : Nielsen not supported");
    }

    public void play() {
        if (getExtention() != null) {
            moduleExtention.play();
            LogFactory.get().i(NielsenHelper.class, "Call Nielsen Play");
        } else
            LogFactory.get().i(NielsenHelper.class, "Play: Nielsen not supported");
    }

    public void stop() {
        if (getExtention() != null) {
            moduleExtention.stop();
            LogFactory.get().i(NielsenHelper.class, "Call Nielsen Stop");
        } else
            LogFactory.get().i(NielsenHelper.class, "Stop: Nielsen not supported");
    }

    /**
     * Returns null when Nielsen is unsupported. It may also return an empty value from the module,
     * which is only logged.
     */
    public String getOupOutUrl() {
        String oupOutUrl = null;
        if (getExtention() != null) {
            oupOutUrl = moduleExtention.getOupOutUrl();
            if (TextUtils.isEmpty(oupOutUrl))
                LogFactory.get().i(NielsenHelper.class, "Call Nielsen OptOutUrl, url is empty!");
            else
                LogFactory.get().i(NielsenHelper.class, "Call Nielsen OptOutUrl, url = " + oupOutUrl);
        } else
            LogFactory.get().i(NielsenHelper.class, "Get OptOut Url: Nielsen not supported");
        return oupOutUrl;
    }

    /**
     * The opt-out value is passed to the module unchanged.
     */
    public void setOutOut(String optout) {
        if (getExtention() != null) {
            LogFactory.get().i(NielsenHelper.class, "Nielsen set optOut = " + optout);
            moduleExtention.setOutOut(optout);
        } else
            LogFactory.get().i(NielsenHelper.class, "Set OptOut Url: Nielsen not supported");
    }

    // //////////////Module Extention////////////////////

    public interface NielsenEventListener {
        /**
         * Callback handed to the module in initializeSdk for SDK events.
         */
        public void onEvent(long eventID, int timer, String data);
    }

    /**
     * Contract a module must implement for NielsenHelper to use it. Without it, every helper call
     * is skipped and logged.
     */
    public interface NielsenExtention {
        String getOupOutUrl();

        void setOutOut(String optout);

        void initializeSdk(Context context, String configString, NielsenEventListener listener);

        void play();

        void stop();

        String getAppId();

        boolean isDebug();

        boolean isValid();
    }

}
