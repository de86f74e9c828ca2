/*
 * Reads the key/value rows of an older local config database and turns them into a Result for
 * newer code. queryAndRelease drives the whole process: it loads the configs table and derives a
 * product source id from stored ids, an external file or shared preferences. Only when a
 * deviceserial key exists does it also build a serial string, a model code from the device model
 * and screen, and a renamed copy of known keys plus a SHA-1 hash of the passphrase. It returns
 * null when the database file is absent or its configs table cannot be queried.
 */
package com.bn.devicemanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.bn.nook.cloud.iface.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;

import org.apache.commons.codec.binary.Base64;

public class Pre40DeviceManagerImporter
{
    private static final String TAG = Pre40DeviceManagerImporter.class.getSimpleName();
    
    /**
     * Maps each legacy key to its new key; convertPre40Rabble drops any legacy key absent here.
     * The output order follows the database rows, not the order of this map.
     */
    private static LinkedHashMap<String, String> RENAME_PRE40_TO_4X = new LinkedHashMap<String, String>();
    static
    {
        RENAME_PRE40_TO_4X.put("com.bn.authentication.devicetoken", "com.bn.authentication.acctmgr.device.authtoken");
        RENAME_PRE40_TO_4X.put("expiry", "com.bn.authentication.acctmgr.device.expiry");
        RENAME_PRE40_TO_4X.put("deviceid", "com.bn.authentication.acctmgr.device.deviceid");
        RENAME_PRE40_TO_4X.put("passphrase", "com.bn.device.system.pass_phrase");
        RENAME_PRE40_TO_4X.put("firstname", "com.bn.authentication.acctmgr.user.firstname");
        RENAME_PRE40_TO_4X.put("lastname", "com.bn.authentication.acctmgr.user.lastname");
        RENAME_PRE40_TO_4X.put("email", "com.bn.authentication.acctmgr.user.email");
        RENAME_PRE40_TO_4X.put("customerid", "com.bn.authentication.acctmgr.user.customerid");
        RENAME_PRE40_TO_4X.put("accountid", "com.bn.authentication.acctmgr.user.accountid");
        RENAME_PRE40_TO_4X.put("com.bn.authentication.usertoken", "com.bn.authentication.acctmgr.user.authtoken");
    };
    
    private final Context mContext;
    
    // Constructors
    public Pre40DeviceManagerImporter(final Context context) { mContext = context; }
    
    // Interface
    public class Result
    {
        public String productSourceId; // ex. "P000043322"
        public String serialNumber; // ex. "MAC-ANDMBL"
        public String nookModel; // ex. "AKIDTBLHD"
        public LinkedHashMap<String, String> registrationRabble; // renamed pre 4.0 config key/values
    }
    
    public Result queryAndRelease()
    {
        Result result = null;
        
        if (mContext.getDatabasePath("config.db").exists())
        {
            LinkedHashMap<String, String> pre40Configs = this.readPre40ConfigDb();
            
            // A null map means the query failed. An empty map still yields a Result, and the
            // source id may then come from the external file or the preferences, because the
            // stored id is empty.
            if (pre40Configs != null)
            {
                result = new Result();
                
                final String oldProdId = pre40Configs.get("SOURCE_ID");
                final String oldWhtlblId = pre40Configs.get("WHITELABEL_PREFERENCES_SOURCEID");
                result.productSourceId = guessPre40SourceId(mContext, oldProdId, oldWhtlblId);
                
                // This is a containsKey test, not a value test: a row whose value is null still
                // enters this branch, and the serial then starts with the text "null-" from string
                // concatenation.
                if (pre40Configs.containsKey("deviceserial")) {
                    final String oldSerial = pre40Configs.get("deviceserial");
                    result.serialNumber = guessPre40SerialNumber(mContext, oldSerial, oldProdId);
                    result.nookModel = guessPre40NookModel(mContext);
                    result.registrationRabble = convertPre40Rabble(pre40Configs);
                }
            }
            
        }
        
        return result;
    }
    
    // Logic
    private static String guessPre40SourceId(final Context context, final String pre40ProdId, final String pre40WhtlblId)
    {
        // Stays null when the stored id is generic and no domain can be resolved or mapped.
        String guess = null;
        
        // A stored id that is empty or contains one of the generic model codes is replaced by a
        // lookup. Any other stored id is returned unchanged.
        if (TextUtils.isEmpty(pre40ProdId) || pre40ProdId.contains("ANDTBLHD") || pre40ProdId.contains("ANDTBL") || pre40ProdId.contains("ANDMBL"))
        {
            String nookDomain = pre40WhtlblId;
            
            // The lookup tries, in order: the stored whitelabel id, then the first line of a
            // .sourceid file in a folder on external storage, then the WHITELABEL_PREFERENCES
            // shared preferences.
            if (TextUtils.isEmpty(nookDomain))
            {
                // Any failure while reading the file is swallowed, and an empty file gives a null
                // line, so either case falls through to the preferences.
                try {
                    final String nookFolderName = "Nook";
                    final String bnApplicationDataFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/" + nookFolderName + "/";
                    final String whiteLabelFileName = ".sourceid";
                    final String domainFilePath = bnApplicationDataFolderPath + whiteLabelFileName;
                    final File whiteLabelFile = new File(domainFilePath);
                    if (whiteLabelFile.exists()) {
                        final BufferedReader whiteLabelFileReader = new BufferedReader(new FileReader(whiteLabelFile));
                        nookDomain = whiteLabelFileReader.readLine();
                        whiteLabelFileReader.close();
                    }
                } catch (Exception e) {
                    
                }
            }
            
            if (TextUtils.isEmpty(nookDomain)) {
                // Mode 0 is Context.MODE_PRIVATE.
                final SharedPreferences prefs = context.getSharedPreferences("WHITELABEL_PREFERENCES", 0);
                if (prefs!=null) {
                    nookDomain = prefs.getString("WHITELABEL_PREFERENCES_SOURCEID", null);
                }
            }
            
            if (!TextUtils.isEmpty(nookDomain))
            {
                // An exact generic code, compared without regard to case, maps to one of two fixed
                // product ids.
                if (nookDomain.equalsIgnoreCase("ANDMBL"))
                {
                    guess = "P001000022";
                }
                else if (nookDomain.equalsIgnoreCase("ANDTBL") || nookDomain.equalsIgnoreCase("ANDTBLHD"))
                {
                    guess = "P001000036";
                }
                else
                {
                    String block = null;
                    
                    if (nookDomain.contains("ANDMBL"))
                    {
                        block = "ANDMBL";
                    }
                    else if (nookDomain.contains("ANDTBL"))
                    {
                        block = "ANDTBL";
                    }
                    else if (nookDomain.contains("ANDTBLHD"))
                    {
                        block = "ANDTBLHD";
                    }
                    
                    if (block != null)
                    {
                        // Example: the domain "P123 -ANDMBL" gives the block ANDMBL, finds
                        // "-ANDMBL" at index 5, and yields the guess "P123" after trimming. With
                        // no hyphen before the code, the guess stays null.
                        final int blockIndex = nookDomain.indexOf("-" + block);
                        if (blockIndex != -1)
                        {
                            final String pre40ProductId = nookDomain.substring(0, blockIndex).trim();
                            guess = pre40ProductId;
                        }
                    }
                }
            }
        }
        else
        {
            guess = pre40ProdId;
        }
        
        return guess;
    }
    
    private static String guessPre40SerialNumber(final Context context, final String pre40DeviceSerial, final String pre40ProdId)
    {
        String nookModel = null;
        
        // Small, normal or undefined screen size classes give ANDMBL; large, xlarge or any other
        // class gives ANDTBL.
        int screenLayout = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        switch (screenLayout) {
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                nookModel = "ANDMBL";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            default:
                nookModel = "ANDTBL";
                break;
        }
        
        String guess = pre40DeviceSerial + "-";
        
        // Examples on a normal-size screen: serial ABC with no id, or with one of the two fixed
        // ids, gives ABC-ANDMBL; with id P9 it gives ABC-P9-ANDMBL.
        if (TextUtils.isEmpty(pre40ProdId) || pre40ProdId.equals("P001000022") || pre40ProdId.equals("P001000036"))
        {
            guess += nookModel;
        }
        else
        {
            guess += pre40ProdId + "-" + nookModel;
        }
        
        // The result is capped at 64 characters by cutting off the tail.
        if (guess.length() > 64) {
            guess = guess.substring(0, 64);
        }
        
        return guess;
    }
    
    
    private static String guessPre40NookModel(final Context context)
    {
        String guess = null;
        
        final String AKIDTBLHD = "AKIDTBLHD";
        final String AKIDTBL = "AKIDTBL";
        final String ANDMBL = "ANDMBL";
        final String ANDTBL = "ANDTBL";
        final String ANDTBLHD = "ANDTBLHD";
        
        final String [] NOOK_HD = {
                "NABIXD",
                "DMTAB-IN08A",
                "DMTAB-NV08B",
        };
        
        // The test is entry.contains(Build.MODEL), so a match also happens when the model string
        // is only part of a list entry. This first list wins over the second list and over the
        // screen check.
        if (!TextUtils.isEmpty(Build.MODEL)) {
            for (String model : NOOK_HD) {
                if (model.contains(Build.MODEL)) {
                    return AKIDTBLHD;
                }
            }
        }
        
        final String [] NOOK_HD_OK = {
                "NABI2",
                "NABIDT",
                "XO Learning tablet",
                "PTAB780",
                "STJR75",
                "STJR70",
                "SM-T2105",
                "Polaroid K7",
                "STJR72",
        };
        
        if (!TextUtils.isEmpty(Build.MODEL)) {
            for (String model : NOOK_HD_OK) {
                if (model.contains(Build.MODEL)) {
                    return AKIDTBL;
                }
            }
        }

        // Devices that match neither list fall back to screen size, and only large and larger
        // screens look at pixel counts.
        int screenLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (screenLayout)
        {
        case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
        case Configuration.SCREENLAYOUT_SIZE_SMALL:
        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            guess = ANDMBL;
            break;
        case Configuration.SCREENLAYOUT_SIZE_LARGE:
        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
        default:
        {
            final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            final Display display = wm.getDefaultDisplay();
            
            Point displaySize = new Point();
            // getRealSize reports the full display size, not the area left after system
            // decorations.
            display.getRealSize(displaySize);
            
            // The check ignores orientation by comparing the short and long sides. So 800x1280 and
            // 1280x800 both give ANDTBLHD, while 600x1024 gives ANDTBL.
            final int minWidth = Math.min(displaySize.x, displaySize.y);
            final int maxWidth = Math.max(displaySize.x, displaySize.y);
            
            boolean isHdLcd = (minWidth >= 720) && (maxWidth >= 1280);
            
            if (isHdLcd)
            {
                guess = ANDTBLHD;
            }
            else
            {
                guess = ANDTBL;
            }
            break;
        }
        }
        
        return guess;
    }

    private LinkedHashMap<String, String> readPre40ConfigDb()
    {
        LinkedHashMap<String, String> configMap = null;
        
        final String dbPath = mContext.getDatabasePath("config.db").getAbsolutePath();
        // Flag 1 is SQLiteDatabase.OPEN_READONLY. A failure to open is not caught here and
        // propagates to the caller of queryAndRelease.
        final SQLiteDatabase preConfigDb = SQLiteDatabase.openDatabase(dbPath, null, 1);
        
        Cursor preConfigCursor = null;
        try {
            // A failed query is logged and leaves the cursor null, which makes this method return
            // null.
            preConfigCursor = preConfigDb.query("configs", null, null, null, null, null, null);
        }
        catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
            preConfigCursor = null;
        }
        
        try {
            if (preConfigCursor != null) {
                configMap = new LinkedHashMap<String, String>();
                Log.d(TAG, "pre 4.0 db");
                while (preConfigCursor.moveToNext()) {
                    final String key = preConfigCursor.getString(preConfigCursor.getColumnIndex("key"));
                    final String value = preConfigCursor.getString(preConfigCursor.getColumnIndex("value"));
                    // A duplicate key keeps its first position in the map but takes the value from
                    // the last row.
                    configMap.put(key, value);
                    Log.d(TAG, String.format("pre 4.0 db key:%s", key));
                }
            }
        }
        catch (Exception e) {
            // Errors during iteration are logged, and the map keeps whatever rows were added
            // before the failure.
            Log.d(TAG, e.getMessage());
        }
        finally {
            if (preConfigCursor != null && !preConfigCursor.isClosed()) {
                preConfigCursor.close();
            }
        }
        
        // The database is closed after the cursor, on both the success path and the caught-error
        // path.
        preConfigDb.close();
        
        return configMap;
    }

    private LinkedHashMap<String, String> convertPre40Rabble(LinkedHashMap<String, String> pre40ConfigMap)
    {
        // The output order follows the order of the legacy keys in the input map.
        LinkedHashMap<String, String> cookedKeyValues = new LinkedHashMap<String, String>();
        
        for (String pre40Key : pre40ConfigMap.keySet())
        {
            if (RENAME_PRE40_TO_4X.containsKey(pre40Key))
            {
                final String value = pre40ConfigMap.get(pre40Key);
                final String cooked4xKey = RENAME_PRE40_TO_4X.get(pre40Key);
                Log.d(TAG, String.format("translating from %s to %s", pre40Key, cooked4xKey));
                cookedKeyValues.put(cooked4xKey, value);
            }
            
            // The passphrase also yields a second entry holding the Base64 SHA-1 of its value; a
            // null value stores a null hash. Example: {email, foo, passphrase} becomes the renamed
            // email key, the renamed passphrase key and the private_key_hash key, with foo
            // dropped.
            if (pre40Key.equals("passphrase"))
            {
                String valueAndroid = getHashAndroid(pre40ConfigMap.get("passphrase"));
                cookedKeyValues.put("com.bn.device.system.private_key_hash", valueAndroid);
            }
        }
        
        return cookedKeyValues;
    }

    private static String getHashAndroid(final String s)
    {
        if (s == null)
            return null;
        
        final String encoding = "utf-8";
        final String algorithm = "SHA-1";
        final String returnVal;
        
        try
        {
            // SHA-1 over the UTF-8 bytes gives 20 bytes, which Base64 turns into 28 characters
            // ending in one "=" pad.
            final MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(s.getBytes(encoding));
            final byte[] hash = md.digest();
            returnVal = new String(Base64.encodeBase64(hash));
        }
        catch (NoSuchAlgorithmException e)
        {
            // Either exception yields null instead of a hash.
            e.printStackTrace();
            return null;
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return null;
        }
        
        return returnVal;
    }
    
}
