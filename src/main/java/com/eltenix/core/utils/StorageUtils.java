/*
 * Persists and restores Java-serialized objects and strings in the app's files directory, using
 * names with a "1" suffix, optionally inside a subfolder named after the SDK core's API key.
 * loadObject looks first in the base directory and then at the chosen location. When nothing is
 * stored or reading fails, it creates an empty file and returns a fresh instance built with the
 * public no-argument constructor. saveObject writes to the chosen location only. loadState builds
 * on loadObject for UserData and, when the level is 1, scans a separate "b1" file to restore the
 * level. Every public method except storageFileExists is synchronized on the class, so file access
 * is serialized.
 */
package com.eltenix.core.utils;

import android.content.Context;

import com.eltenix.core.logic.SdkCore;
import com.eltenix.core.logic.UserData;
import com.eltenix.core.utils.log.DevLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

@SuppressWarnings("unchecked")
public class StorageUtils
{
    /**
     * Lookup table from a 0–15 nibble to its lowercase hex character.
     */
    private static final String[] hexDigits = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b",
            "c", "d", "e", "f" };
    
    /**
     * Eight hex digits above 7fffffff exceed the int range, so Integer.parseInt throws
     * NumberFormatException.
     */
    private static int parseHex(String s)
    {
        return Integer.parseInt(s.toUpperCase(Locale.getDefault()), 16);
    }
    
    /**
     * Relies on a public no-argument constructor; reflective failures are logged or printed and
     * null is returned, so a loadObject caller can receive null.
     */
    private static <T> T createInstance(Class<T> clazz)
    {
        try
        {
            DevLog.debug("ElteNix", "Create new " + clazz.getName());
            return clazz.getConstructor().newInstance();
        }
        catch (InstantiationException e)
        {
            DevLog.error("ElteNix", "", e);
        }
        catch (IllegalAccessException e)
        {
            DevLog.error("ElteNix", "", e);
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }
        return null;
    }
    
    private static String byteToHex(byte b)
    {
        // The mask after the unsigned shift drops the sign extension: for (byte) 0xAB the int is
        // 0xFFFFFFAB, the shift gives 0x0FFFFFFA, and masking keeps 0xA, giving "ab".
        int n = (b >>> 4) & 0xF;
        byte d1 = (byte) n;
        n = b & 0xF;
        byte d2 = (byte) n;
        return hexDigits[d1] + hexDigits[d2];
    }
    
    private static String bytesToHex(byte[] bytes)
    {
        // Null or empty input yields empty text, which later has no marker to find.
        if (bytes == null || bytes.length == 0)
        {
            return "";
        }
        
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
        {
            sb.append(byteToHex(b));
        }
        return sb.toString();
    }
    
    /**
     * Tries the legacy base-directory file first and falls back to the API-key subfolder only if
     * that is absent; the result says whether a file was actually deleted.
     */
    public synchronized static boolean deleteStorageFile(Context context, String name)
    {
        String path = context.getFilesDir().getAbsolutePath();
        String apiKey = SdkCore.getInstance().getApiKey();
        
        File file = new File(path + File.separator + name + "1");
        if (!file.exists())
        {
            DevLog.debug("ElteNix", "Old storage not found, try delete new...");
            file = new File(path + File.separator + apiKey + File.separator + name + "1");
        }
        
        if (file.exists())
        {
            return file.delete();
        }
        else
        {
            return false;
        }
    }
    
    public static boolean storageFileExists(Context context, String name)
    {
        // Checks only the base-directory location and ignores the API-key subfolder.
        name += "1";
        String path = context.getFilesDir().getAbsolutePath();
        File file = new File(path + File.separator + name);
        return file.exists();
    }
    
    public synchronized static UserData loadState(Context context)
    {
        // UserData is loaded without the subfolder, so only the base directory is searched.
        UserData data = loadObject(context, UserData.class, UserData.className, false);
        // A level of 1 triggers recovery of the level from the "b1" file.
        if (data.getLevel() == 1)
        {
            File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + "b1");
            FileInputStream inputStream = null;
            try
            {
                inputStream = new FileInputStream(file);
                // The buffer is sized by available(), and each read overwrites it before the whole
                // buffer is rescanned. An empty file gives a zero-length buffer, so read returns
                // 0, no marker is found, and the loop breaks.
                byte[] buffer = new byte[inputStream.available()];
                int ret = 0;
                // When read returns -1 the buffer still holds the previous data, so the last scan
                // repeats before the loop condition ends it.
                while (ret != -1)
                {
                    ret = inputStream.read(buffer);
                    // the value is the 8 hex digits following the "7870" marker
                    String revenueString = bytesToHex(buffer);
                    // Example: bytes 78 70 00 00 00 05 give hex "787000000005", so the marker is
                    // at 0, digits 4–12 are "00000005", and the level becomes 5.
                    int indexToCutOut = revenueString.indexOf("7870");
                    // The marker must start on a byte, that is at an even offset of the hex text.
                    while (indexToCutOut % 2 == 1) {
                        indexToCutOut = revenueString.indexOf("7870", indexToCutOut + 1);
                    }
                    if (indexToCutOut == -1) break;
                    // If fewer than eight hex digits follow the marker, substring throws and the
                    // catch below ends the scan, leaving the level as last set.
                    int level = parseHex(revenueString.substring(indexToCutOut + 4, indexToCutOut + 12));
                    data.setLevel(level);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return data;
    }
    
    /**
     * Lookup order: the base-directory file first, then the chosen location, that is the API-key
     * subfolder when isBaseSubFolder is true. A missing file is created empty, and any failure or
     * type mismatch returns a fresh instance.
     */
    public synchronized static <T> T loadObject(Context context, Class<T> clazz, String name,
            boolean isBaseSubFolder)
    {
        DevLog.debug("ElteNix", "Start load " + name);
        
        File file = null;
        FileInputStream in = null;
        T object = null;
        
        try
        {
            // The first candidate is always the base directory, whatever isBaseSubFolder says.
            file = new File(context.getFilesDir().getAbsolutePath() + File.separator + name + "1");
            if (file.exists())
            {
                in = new FileInputStream(file);
            }
            else
            {
                // Creates the target directory before probing, so createNewFile below can succeed
                // for a new subfolder.
                new File(context.getFilesDir().getAbsolutePath()
                        + File.separator
                        + (isBaseSubFolder ? SdkCore.getInstance().getApiKey() + File.separator : ""))
                        .mkdirs();
                file = new File(context.getFilesDir().getAbsolutePath()
                        + File.separator
                        + (isBaseSubFolder ? SdkCore.getInstance().getApiKey() + File.separator : "")
                                + name + "1");
                if (!file.exists())
                {
                    // The empty placeholder makes later loads find the file, read zero bytes and
                    // still fall back to a fresh instance.
                    file.createNewFile();
                    return createInstance(clazz);
                }
                else
                {
                    in = new FileInputStream(file);
                }
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return createInstance(clazz);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return createInstance(clazz);
        }
        
        ObjectInputStream sin = null;
        try
        {
            
            // An empty file leaves object null, which is replaced by a fresh instance below.
            if (in.available() > 0)
            {
                sin = new ObjectInputStream(in);
                
                // This cast is unchecked; the real type check happens in clazz.cast below.
                object = (T) sin.readObject();
            }
            else
            {
                object = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            DevLog.error("ElteNix", "Exception while readObject " + e.getMessage());
            object = null;
        }
        finally
        {
            try
            {
                if (sin != null)
                {
                    sin.close();
                }
                // in is non-null here, since every path that reaches this block opened it and
                // every other path has already returned.
                in.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                DevLog.error("ElteNix", "IOException on finally " + e.getMessage());
            }
        }
        try
        {
            if (object == null)
            {
                return createInstance(clazz);
            }
            // A stored object of another type throws ClassCastException and is replaced by a fresh
            // instance.
            return clazz.cast(object);
        }
        catch (ClassCastException e)
        {
            return createInstance(clazz);
        }
    }
    
    /**
     * Returns the single serialized object only when it is a String; any other type, a missing
     * file or any read error gives null.
     */
    public synchronized static String readStringFromFile(File file)
    {
        FileInputStream in = null;
        ObjectInputStream sin = null;
        try
        {
            in = new FileInputStream(file);
            sin = new ObjectInputStream(in);
            Object object = sin.readObject();
            if (object instanceof String)
            {
                return (String) object;
            }
        }
        catch (FileNotFoundException ex)
        {
            DevLog.error("ElteNix", "Couldn't open " + file.getName());
        }
        catch (StreamCorruptedException e)
        {
            DevLog.error("ElteNix", "StreamCorruptedException");
        }
        catch (IOException e)
        {
            DevLog.error("ElteNix", "IOException while reading");
        }
        catch (ClassNotFoundException e)
        {
            DevLog.error("ElteNix", "ClassNotFoundException");
        }
        finally
        {
            try
            {
                if (sin != null)
                {
                    sin.close();
                }
                if (in != null)
                {
                    in.close();
                }
            }
            catch (IOException e)
            {
                DevLog.error("ElteNix", "IOException while cleaning up", e);
            }
        }
        return null;
    }
    
    /**
     * Overwrites the file at the chosen location only. It returns false for a null object, a file
     * that cannot be opened, or a failed write.
     */
    public synchronized static boolean saveObject(Context context, Object object, String name,
            boolean isBaseSubFolder)
    {
        DevLog.debug("ElteNix", "Start save " + name);
        
        if (object == null)
        {
            DevLog.debug("ElteNix", name + ": nothing to save");
            return false;
        }
        
        File file = new File(context.getFilesDir().getAbsolutePath() + File.separator
                + (isBaseSubFolder ? SdkCore.getInstance().getApiKey() + File.separator : "") + name
                + "1");
        // The directory must exist before FileOutputStream opens the file, otherwise opening fails
        // for a new subfolder.
        new File(context.getFilesDir().getAbsolutePath()
                + File.separator
                + (isBaseSubFolder ? SdkCore.getInstance().getApiKey() + File.separator : "")).mkdirs();
        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream(file);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        if (out != null)
        {
            ObjectOutputStream sOut = null;
            try
            {
                sOut = new ObjectOutputStream(out);
                sOut.writeObject(object);
                sOut.reset();
            }
            catch (IOException e)
            {
                DevLog.error("ElteNix", e.getMessage());
                return false;
            }
            finally
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
                if (sOut != null)
                {
                    try
                    {
                        sOut.close();
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
            
            // True means writeObject finished without IOException; errors while closing are only
            // printed.
            return true;
        }
        return false;
    }
    
    /**
     * Opens the file through openFileOutput with mode 0 (private, overwrite) under the name
     * exactly as given, without the "1" suffix used elsewhere. It writes one serialized String,
     * the format readStringFromFile reads back.
     */
    public synchronized static void saveString(Context context, String name, String value)
    {
        OutputStream out = null;
        ObjectOutputStream sOut = null;
        try
        {
            out = context.openFileOutput(name, 0);
            sOut = new ObjectOutputStream(out);
            sOut.writeObject(value);
        }
        catch (IOException e)
        {
            DevLog.error("ElteNix", "Couldn't open " + name + "1 for writing");
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (sOut != null)
                {
                    sOut.close();
                }
                if (out != null)
                {
                    out.close();
                }
            }
            catch (IOException e)
            {
                DevLog.error("ElteNix", "IOException while cleaning up");
                e.printStackTrace();
            }
        }
    }
}
