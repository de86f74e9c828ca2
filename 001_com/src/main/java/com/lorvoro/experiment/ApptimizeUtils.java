/*
 * Wraps the Apptimize SDK for A/B experiments. initialize names the device, sets up the SDK,
 * records the model and app version as user attributes, and then binds each Variable constant to a
 * string ApptimizeVar. Variable values and cohort checks read from those bindings, so initialize
 * must run first. A separate name-keyed map serves JavaScript callers, which create variables,
 * read them and report metrics by string name.
 */
package com.lorvoro.experiment;

import android.content.Context;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeVar;
import com.bn.nook.util.DeviceUtils;
import com.lorvoro.encore.D;

import java.util.HashMap;

/**
 * util class for apptimize experiment.
 */
public class ApptimizeUtils  {
    
    public static final String TAG = ApptimizeUtils.class.getSimpleName();
    /**
     * Filled only by jsCreateVar. Creating a var again with the same name replaces the earlier
     * entry.
     */
    private static HashMap<String, ApptimizeVar<String>> varsJs = new HashMap<String, ApptimizeVar<String>>();
    
    public enum Variable {
        oobeIntroText("use_default"),
        oobeIntroImageUrl("use_default");
        
        private ApptimizeVar<String> apptimizeVar;
        private String defaultValue;
        
        /**
         * Runs once per constant when the enum class loads. It sets a user attribute named after
         * the constant to "good", which markExperimentAsBogus can later overwrite with "bogus".
         */
        Variable(String defaultValue) {
            this.defaultValue = defaultValue;
            Apptimize.setUserAttribute(name(), "good");
        }
        
        private void bindToApptimizeVar() {
            apptimizeVar = ApptimizeVar.createString(this.name(), this.defaultValue);
        }
        
        /**
         * apptimizeVar stays null until initialize calls bindToApptimizeVar.
         */
        public String value() {
            return apptimizeVar.value();
        }
        
        /**
         * True when the served value equals the default, e.g. "use_default" for both current
         * constants.
         */
        public boolean isDefaultCohort() {
            return value().equals(defaultValue);
        }
    }
    
    public enum Metric {
        signed_in;
        public void reportMetricAchieved() {
            Apptimize.metricAchieved(name());
        }
    }
    
    /**
     * setup apptimize framework
     * @param context context
     */
    public static void initialize(Context context) {
        // set unique device name
        ApptimizeOptions apptimizeOptions = new ApptimizeOptions();
        String serialNumber = DeviceUtils.figureSerialNumber(context);
        // Drops the first 13 characters, the length of "Android-NOOK-". For example
        // "Android-NOOK-1234" becomes "1234", and with model M the device name is "M-1234". A
        // serial shorter than 13 characters makes substring throw.
        serialNumber = serialNumber.substring("Android-NOOK-".length());
        String modelNumber = DeviceUtils.getAndroidSp_ro_product_model();
        apptimizeOptions.setDeviceName(modelNumber + "-" + serialNumber);
        
        // apptimize initialization
        Apptimize.setup(context, "YOUR_APPTIMIZE_APP_KEY", apptimizeOptions);
        setUserAttribute("model_number", modelNumber);
        setUserAttribute("app_version", DeviceUtils.getVersionNameFromManifest(context));
        // bind each variable to its apptimize variable with the given default value
        for (Variable apptimizeVariable : Variable.values()) {
            apptimizeVariable.bindToApptimizeVar();
        }
    }
    
    private static void setUserAttribute(String key, String value) {
        Apptimize.setUserAttribute(key, value);
        D.logcat(TAG, "user attr " + key + ": " + value);
    }
    
    public static void markExperimentAsBogus(Variable apptimizeVariable) {
        Apptimize.setUserAttribute(apptimizeVariable.name(), "bogus");
    }
    
    // javascript support
    /**
     * wrapper for javascript. add passing var to map so later we can read the value
     * back in the java side
     */
    public static void jsCreateVar(String name, String defaultValue) {
        ApptimizeVar<String> var = ApptimizeVar.createString(name, defaultValue);
        varsJs.put(name, var);
    }
    
    /**
     * retrieve javascript var
     */
    public static String jsGetVariableValue(String name) {
        // Returns null for any name never passed to jsCreateVar.
        ApptimizeVar<String> var = varsJs.get(name);
        if (var != null) {
            return var.value();
        }
        return null;
    }
    
    /**
     * report javascript metric
     */
    public static void jsReportMetricAchieved(String name) {
        Apptimize.metricAchieved(name);
    }
    
    public static void jsAddToMetric(String name, double value) {
        Apptimize.addToMetric(name, value);
    }
}
