/*
 * Saves and restores JsonStorable objects as JSON strings in three stores: the default
 * SharedPreferences, a temp FileStorage and a persistence FileStorage. Each backup writes a
 * companion entry under key + EMPTY_RESTORED_NAME that records whether the object was null or not
 * fully loaded. In that case the main value is written as an empty string. Restores read the
 * string and hand it to a parser that ParserFactory picks by class. Class-based overloads key on
 * getSimpleName, so two classes with the same simple name share an entry. A FileStorage that fails
 * to initialize stays null, and its methods then log and return null, false or an empty list.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.parsers.ParserFactory;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.regex.Pattern;

@Singleton
public class StorageDAO {
    /**
     * Suffix of the companion flag key; "Station" has its flag under "Station_EMPTY_VALUE".
     */
    public static final String EMPTY_RESTORED_NAME = "_EMPTY_VALUE";

    /**
     * Guice injects fields after the constructor runs, so parserFactory is still null inside the
     * constructor; the constructor does not use it.
     */
    @Inject
    private ParserFactory parserFactory;

    private Context context;
    
    private FileStorage tempStorage;
    
    private FileStorage persistenceStorage;

    @Inject
    public StorageDAO(final Provider<Context> context) {

        super();

        this.context = context.get();
        this.tempStorage = new FileStorage();
        // The temp store tries mode 2 first and falls back to mode 3. If both attempts fail the
        // field becomes null, and every temp method then logs and does nothing.
        if (!tempStorage.tryToInitialize("dao", this.context, 2)){
            LogFactory.get().w(StorageDAO.class, "Can`t create Temp File storage - try to create Files storage.");
            if (!tempStorage.tryToInitialize("dao", this.context, 3)){
                LogFactory.get().e(StorageDAO.class, "Can`t create Temp File storage.");
                tempStorage = null;
            }
        }
        this.persistenceStorage = new FileStorage();
        // Same fallback for the persistence store, starting from mode 1 and then trying mode 3.
        if (!persistenceStorage.tryToInitialize("dao", this.context, 1)){
            LogFactory.get().w(StorageDAO.class, "Can`t create Persistence File storage - try to create Files storage.");
            if (!persistenceStorage.tryToInitialize("dao", this.context, 3)){
                LogFactory.get().e(StorageDAO.class, "Can`t create Persistence File storage.");
                persistenceStorage = null;
            }
        }
    }

    /**
     * Returns true only for MEDIA_MOUNTED; a read-only mount reports a different state and yields
     * false. No other method in this class calls it.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
   

    /**
     * The key comes from data's runtime class, so a subclass gets its own entry. restored is used
     * only when data is null. commit() writes synchronously, so the call blocks until the
     * preferences are saved.
     */
    public void backupData(Class<?> restored, JsonStorable data) {
        if (data != null) {
            String key = data.getClass().getSimpleName();
            if (data.getLoadComplete()) {
                String value = data.getJsonData();
                PreferenceManager.getDefaultSharedPreferences(context).
                edit().putString(key, value).putBoolean(key + EMPTY_RESTORED_NAME, false).commit();
            } else {
                PreferenceManager.getDefaultSharedPreferences(context).
                edit().putString(key, "").putBoolean(key + EMPTY_RESTORED_NAME, true).commit();
            }
        } else {
            String key = restored.getSimpleName();
            PreferenceManager.getDefaultSharedPreferences(context).
            edit().putString(key, "").putBoolean(key + EMPTY_RESTORED_NAME, true).commit();
        }
    }
    
    /**
     * Reads the companion flag and returns false when it was never written.
     */
    public boolean hasEmptyRestore(Class<?> restored) {
        if (restored != null) {
            return PreferenceManager.getDefaultSharedPreferences(context).
                    getBoolean(restored.getSimpleName() + EMPTY_RESTORED_NAME, false);
        }
        return false;
    }
    
    /**
     * Does not consult the empty flag. A key that was never saved gives a null string and an empty
     * backup gives "", and either one is passed straight to the parser.
     */
    public Object restoreData(Class<?> restored){
        Object result = null;
        if (restored != null) {
            String json = PreferenceManager.getDefaultSharedPreferences(context).getString(restored.getSimpleName(), null);
            result = parserFactory.getParser(restored).parse(json);
        }
        return result;
    }

    public boolean removeData(Class<?> restored) {
        boolean result = false;
        if (restored != null){
            String key = restored.getSimpleName();
            result = removeData(key);
        }
        return result;
    }
    
    /**
     * Removes only the main entry, not its EMPTY_RESTORED_NAME flag. It returns true only when the
     * key existed.
     */
    public boolean removeData(String key) {
        boolean result = false;
        if (!TextUtils.isEmpty(key)) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);  
            if(sp.contains(key)){
                sp.edit().remove(key).commit();
                result = true;
            }
        }
        return result;
    }

    /**
     * Same lookup as restoreData, but the parser also receives param.
     */
    public Object restoreDataWithParam(Class<?> restored, Object param){
        Object result = null;
        if (restored != null) {
            String json = PreferenceManager.getDefaultSharedPreferences(context).getString(restored.getSimpleName(), null);
            result = parserFactory.getParserWithParams(restored).parseWithParams(json, param);
        }
        return result;
    }

    /**
     * A key absent from temp storage restores as "" and still goes through the parser.
     */
    public Object restoreDataFromTemp(Class<?> restored, String key){
        Object result = null;
        if (restored != null && !TextUtils.isEmpty(key)) {
            if (tempStorage != null) {
                String json = tempStorage.restore(key, "");
                result = parserFactory.getParser(restored).parse(json);
            } else {
                LogFactory.get().e(StorageDAO.class, "restoreDataFromTemp: tempStorage is null");
            }
        }
        return result;
    }

    public Object restoreDataFromTempWithParam(Class<?> restored, String key, Object param){
        Object result = null;
        if (restored != null && !TextUtils.isEmpty(key)) {
            if (tempStorage != null) {
                String json = tempStorage.restore(key, "");
                result = parserFactory.getParserWithParams(restored).parseWithParams(json, param);
            } else {
                LogFactory.get().e(StorageDAO.class, "restoreDataFromTemp: tempStorage is null");
            }
        }
        return result;
    }

    /**
     * Writes the value and then its flag, as two separate store calls. Null data and incomplete
     * data are recorded identically: an empty value with the flag set to "true".
     */
    public void backupDataToTemp(String key, JsonStorable data) {
        if (!TextUtils.isEmpty(key)) {
            if (tempStorage != null) {
                if (data != null) {
                    if (data.getLoadComplete()) {
                        String value = data.getJsonData();
                        tempStorage.store(key, value);
                        tempStorage.store(key + EMPTY_RESTORED_NAME, Boolean.FALSE.toString());
                    } else {
                        tempStorage.store(key, "");
                        tempStorage.store(key + EMPTY_RESTORED_NAME, Boolean.TRUE.toString());
                    }
                } else {
                    tempStorage.store(key, "");
                    tempStorage.store(key + EMPTY_RESTORED_NAME, Boolean.TRUE.toString());
                }
            } else {
                LogFactory.get().e(StorageDAO.class, "backupDataToTemp: tempStorage is null");
            }
        } else {
            LogFactory.get().e(StorageDAO.class, "backupDataToTemp: key is null or empty");
        }
    }

    /**
     * Defaults to "true", so a key never backed up to temp counts as empty. The persistence
     * variants default to false.
     */
    public boolean hasEmptyRestoreInTemp(String key) {
        boolean result = false;
        if (tempStorage != null) {
            if (!TextUtils.isEmpty(key)) {
                result = Boolean.parseBoolean(tempStorage.restore(key + EMPTY_RESTORED_NAME, Boolean.TRUE.toString()));
            }
        } else {
            LogFactory.get().e(StorageDAO.class, "hasEmptyRestoreInTemp: tempStorage is null");
        }
        return result;
    }
    
   /**
    * Only the main key is checked; a leftover flag entry alone does not count.
    */
   public boolean hasInPersistence(Class<?> restored) {
       return  (restored != null) ? hasInPersistence( restored.getSimpleName() ) : false;
   }
   public boolean hasInPersistence(String key) {
       boolean result = false;
       if (persistenceStorage != null) {
           if (!TextUtils.isEmpty(key)) {
               result = persistenceStorage.hasKey(key);
           }
       } else {
           LogFactory.get().e(StorageDAO.class, "hasInPersistence: persistenceStorage is null");
       }
       return result;
   }
   public boolean hasInTemp(Class<?> restored) {
       return  (restored != null) ? hasInTemp( restored.getSimpleName() ) : false;
   }
   public boolean hasInTemp(String key) {
       boolean result = false;
       if (tempStorage != null) {
           if (!TextUtils.isEmpty(key)) {
               result = tempStorage.hasKey(key);
           }
       } else {
           LogFactory.get().e(StorageDAO.class, "hasInTemp: tempStorage is null");
       }
       return result;
   }
    
   /**
    * Checks hasKey first, so a missing key returns null without calling the parser.
    */
   public Object restoreDataFromPersistence(Class<?> restored, String key){
       Object result = null;
       if (persistenceStorage != null) {
           if (restored != null && !TextUtils.isEmpty(key) && persistenceStorage.hasKey(key)) {
               String json = persistenceStorage.restore(key, "");
               result = parserFactory.getParser(restored).parse(json);
           }
       } else {
           LogFactory.get().e(StorageDAO.class, "restoreDataFromPersistence: persistenceStorage is null");
       }
       return result;
   }
   
    /**
     * Unlike restoreDataFromPersistence, there is no hasKey check, so a missing key parses "". The
     * result is an unchecked cast to T.
     */
    public <T> T restoreDataFromPersistenceT(Class<T> t, String key){
        Object result = null;
        if (!TextUtils.isEmpty(key)) { 
            if (persistenceStorage != null) {
                String json = persistenceStorage.restore(key, "");
                result = parserFactory.getParser(t).parse(json);
            } else {
                LogFactory.get().e(StorageDAO.class, "restoreDataFromPersistenceT: key is null or empty");
            }
            
        }
        return (T)result;
    }

    /**
     * t must be non-null, because getSimpleName is called before the callee's null check.
     */
    public <T> T restoreDataFromPersistence(Class<T> t){
        return (T) restoreDataFromPersistence(t,t.getSimpleName());
    }

    /**
     * Same layout as backupDataToTemp, but in the persistence store.
     */
    public void backupDataToPersistence(String key, JsonStorable data) {
        if (!TextUtils.isEmpty(key)) {
            if (persistenceStorage != null) {
                if (data != null) {
                    if (data.getLoadComplete()) {
                        String value = data.getJsonData();
                        persistenceStorage.store(key, value);
                        persistenceStorage.store(key + EMPTY_RESTORED_NAME, Boolean.FALSE.toString());
                    } else {
                        persistenceStorage.store(key, "");
                        persistenceStorage.store(key + EMPTY_RESTORED_NAME, Boolean.TRUE.toString());
                    }
                } else {
                    persistenceStorage.store(key, "");
                    persistenceStorage.store(key + EMPTY_RESTORED_NAME, Boolean.TRUE.toString());
                }
            } else {
                LogFactory.get().e(StorageDAO.class, "backupDataToPersistence: persistenceStorage is unavalable");
            }
        } else {
            LogFactory.get().e(StorageDAO.class, "backupDataToPersistence: key is null or empty");
        }
    }
    
    public void backupDataToPersistence(JsonStorable data) {
        if (data != null) {
            backupDataToPersistence(data.getClass().getSimpleName(), data) ;
        } else {
            LogFactory.get().e(StorageDAO.class, "backupDataToPersistence: Data is null");
        }
    }
    
    /**
     * The flag is looked up by key alone. restored is only null-checked, and an empty key reads
     * the bare "_EMPTY_VALUE" entry.
     */
    public boolean hasEmptyRestoreInPersistence(Class<?> restored, String key) {
        boolean result = false;
        if (restored != null && persistenceStorage != null) {
            result =  Boolean.parseBoolean(persistenceStorage.restore(key + EMPTY_RESTORED_NAME, Boolean.FALSE.toString()));
        } else {            
            LogFactory.get().e(StorageDAO.class, "hasEmptyRestoreInPersistence: restored or persistenceStorage is null");
        }
        return result;
    }
    
    public boolean hasEmptyRestoreInPersistence(Class<?> restored) {
        boolean result = false;
        if (restored != null && persistenceStorage != null) {
            result =  Boolean.parseBoolean(persistenceStorage.restore(restored.getSimpleName() + EMPTY_RESTORED_NAME, Boolean.FALSE.toString()));
        } else {           
            LogFactory.get().e(StorageDAO.class, "hasEmptyRestoreInPersistence: restored or persistenceStorage is null");
        }
        return result;
    }
    
    /**
     * Returns the outcome for the main key only; the flag entry is removed either way.
     */
    public boolean removeKeyInPersistence(String key) {
        boolean result = false;
        if (!TextUtils.isEmpty(key) && persistenceStorage != null) {
            result = persistenceStorage.removeKey(key);
            persistenceStorage.removeKey(key + EMPTY_RESTORED_NAME); // result will be ignored
        }
        return result;
    }   

    /**
     * Unlike removeKeyInPersistence, this version logs when the key is empty or the store is null.
     */
    public boolean removeKeyInTemp(String key) {
        boolean result = false;
        if (!TextUtils.isEmpty(key) && tempStorage != null) {
            result = tempStorage.removeKey(key);
            tempStorage.removeKey(key + EMPTY_RESTORED_NAME); // result will be ignored
        } else {
            LogFactory.get().e(StorageDAO.class, "removeKeyInTemp: key or tempStorage is null");
        }
        return result;
    }   
    
    public ArrayList<String> getKeysInPersistence(){
        ArrayList<String> result;
        if (persistenceStorage != null) {
            result = getKeysInFileStorage(persistenceStorage);
        } else {
            LogFactory.get().e(StorageDAO.class, "getKeysInPersistence: persistenceStorage is null");            
            result = new ArrayList<String>();
        }
        return result;
    }
    public ArrayList<String> getKeysInTemp(){
        ArrayList<String> result;
        if (tempStorage != null) {
            result = getKeysInFileStorage(tempStorage);
        } else {
            LogFactory.get().e(StorageDAO.class, "getKeysInPersistence: tempStorage is null");   
            result = new ArrayList<String>();
        }
        return result;
    }

    public ArrayList<String> getKeysInPersistence(String regExpFilter, int regExpFlags){
        ArrayList<String> result;
        if (persistenceStorage != null) {
            result = getKeysInFileStorage(persistenceStorage, regExpFilter, regExpFlags);
        } else {
            LogFactory.get().e(StorageDAO.class, "getKeysInPersistence: persistenceStorage is null");            
            result = new ArrayList<String>();
        }
        return result;
    }
    public ArrayList<String> getKeysInTemp(String regExpFilter, int regExpFlags){
        ArrayList<String> result;
        if (tempStorage != null) {
            result = getKeysInFileStorage(tempStorage, regExpFilter, regExpFlags);
        } else {
            LogFactory.get().e(StorageDAO.class, "getKeysInPersistence: tempStorage is null");   
            result = new ArrayList<String>();
        }
        return result;
    }
    
    /**
     * Drops every flag entry except one named exactly "_EMPTY_VALUE". From "Foo",
     * "Foo_EMPTY_VALUE" and "_EMPTY_VALUE" it keeps "Foo" and "_EMPTY_VALUE". The initial capacity
     * assumes each key has a companion flag. listKeys is not null-checked here.
     */
    private ArrayList<String> getKeysInFileStorage(FileStorage fileStorage){
       ArrayList<String> keys;
       ArrayList<String> keysIn = fileStorage.listKeys();
       keys = new ArrayList<String>(keysIn.size() / 2);
       for (String key : keysIn) { // skip the empty-value marker keys
           if (!key.endsWith(EMPTY_RESTORED_NAME)) {
               keys.add(key);
           } else
               if (key.length() == EMPTY_RESTORED_NAME.length()) {
                   keys.add(key);
               }
           ;
       }
       return keys;
   }
    
    private ArrayList<String> getKeysInFileStorage(FileStorage fileStorage, String regExpFilter, int regExpFlags){
        ArrayList<String> keys = new ArrayList<String>();
        // A null filter compiles to "", and with matches() that accepts only an empty key, so it
        // returns almost nothing. matches() needs the whole key to match: "Station.*" accepts
        // "Station_12", but "Station" does not.
        Pattern pattern = Pattern.compile(regExpFilter == null ? "" : regExpFilter, regExpFlags);

        ArrayList<String> keysIn = fileStorage.listKeys();
        if (keysIn != null && keysIn.size() > 0) {
            for (String key : keysIn) {
                boolean endsWithHandScan = key.endsWith(EMPTY_RESTORED_NAME);
                final boolean equalsHandScan = key.length() == EMPTY_RESTORED_NAME.length();
                // skip the empty-value marker keys
                if (!endsWithHandScan ||
                     (endsWithHandScan && equalsHandScan)) {
                    // regexp filter
                    if (pattern.matcher(key).matches()) {
                        keys.add(key);
                    }
                }
            } // loop 'for'
        }
        return keys;
    }

}
