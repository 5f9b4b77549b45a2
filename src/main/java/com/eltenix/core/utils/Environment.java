/*
 * Decides whether the app runs for the first time by checking a marker file in the app's files
 * directory. isNewInstall creates the file and answers true when it is absent. When it is present,
 * isNewInstall reads its contents into a static cache and answers false. Once the cache holds a
 * value, later calls answer false without touching the disk. Because creating the file leaves the
 * cache empty, the next call in the same process finds the file, reads it and also answers false.
 * The method is synchronized, so concurrent callers cannot both see the file missing.
 */
package com.eltenix.core.utils;

import android.content.Context;

import com.eltenix.core.utils.log.DevLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Detects first launch through a marker file "eltenix_android" in the app's files directory.
 */
public class Environment
{
    /**
     * Cached marker-file contents; stays null until an existing file has been read, and a non-null
     * value alone makes isNewInstall answer false.
     */
    private static String installationId;
    
    private static String readInstallationFile(File installation) throws IOException
    {
        RandomAccessFile f = null;
        byte[] bytes = null;
        try
        {
            f = new RandomAccessFile(installation, "r");
            // The buffer is sized to the whole file length, so one readFully call loads the entire
            // marker.
            bytes = new byte[(int) f.length()];
            f.readFully(bytes);
        }
        catch (Exception e)
        {
            DevLog.error("ElteNix", "Exception on read installation file " + e.getMessage());
        }
        finally
        {
            if (f != null)
            {
                f.close();
            }
        }
        return new String(bytes);
    }
    
    /**
     * Answers true only on the call that writes the marker file; an IOException from reading or
     * writing is logged and the method answers false.
     */
    public synchronized static boolean isNewInstall(Context context)
    {
        if (installationId == null)
        {
            File installation = new File(context.getFilesDir(), "eltenix_android");
            try
            {
                if (!installation.exists())
                {
                    writeInstallationFile(installation);
                    return true;
                }
                else
                {
                    installationId = readInstallationFile(installation);
                }
            }
            catch (IOException e)
            {
                DevLog.error("ElteNix", "Runtime exception in method 'isNewInstall'");
            }
        }
        return false;
    }
    
    private static void writeInstallationFile(File installation) throws IOException
    {
        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream(installation);
            // The content is fixed text, because isNewInstall only needs the file to exist and the
            // cache to become non-null.
            String id = "install";
            out.write(id.getBytes());
        }
        catch (Exception e)
        {
            DevLog.error("ElteNix", "Exception on write installation file " + e.getMessage());
        }
        finally
        {
            if (out != null)
            {
                out.close();
            }
        }
    }
}
