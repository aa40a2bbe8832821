/*
 * Keeps images as PNG files in the app's cache directory, each named "THUMB_" plus a hex MD5 of
 * its URL or key, through one shared instance. Callers get a file from createEmptyFile or
 * createProfileImageFile, write a bitmap into it with insert, and read it back by the same key
 * with getBitmap, which also refreshes the file's modified time. Before each write, insert prunes
 * the directory: expired files go once the count reaches 75% of the maximum, and if none went, the
 * oldest are deleted once the maximum is reached.
 */
package com.almero.app.skyapplike.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BitmapCache {
    private static final BitmapCache instance = new BitmapCache();
    /**
     * CACHE_DIR is a compile-time constant, so it is already in place here although it is declared
     * below.
     */
    private File cacheDir = new File(CACHE_DIR);
    private static final String CACHE_DIR = "/data/data/com.almero.app.skyapplike/cache/";
    /**
     * 432000000 ms is five days; files untouched for longer count as expired in removeOldCache.
     */
    private static final long TIME_TO_LIMIT = 432000000L;
    private static final int MAX_CACHE_AMOUNT = 500;
    /**
     * With 500 files as the maximum, pruning of expired files starts at 500 * 0.75 = 375 files.
     */
    private static final float CONDITION = 0.75f;
    private static final int REMOVE_AMOUNT = 100;
    
    public static BitmapCache getInstance() {
        return instance;
    }
    
    private BitmapCache() {
        if(!cacheDir.exists()) {
            cacheDir.mkdir();
        }
    }
       
    public void insert(File cacheFile, Bitmap bitmap) {
        // Prune before writing; if the 375-file threshold was reached but nothing had expired,
        // fall back to deleting the oldest files.
        if(!removeOldCache()) {
            removeOldCacheAnyway();
        }
        
        // A null bitmap still triggers pruning but leaves cacheFile as it was.
        if(bitmap != null) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(cacheFile);
                // PNG is lossless, so the quality argument has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if(out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }               
            }
        }
    }

    public File createEmptyFile(String url) {
        String cacheFileName = getMD5Hash(url);
        File cacheFile = new File(CACHE_DIR + cacheFileName);

        try {
            // createNewFile returns false when the file already exists, so an existing entry
            // yields null rather than being reused.
            if(cacheFile.createNewFile())
                return cacheFile;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public File createEmptyFile(String url, boolean overwrite) {
        String cacheFileName = getMD5Hash(url);
        File cacheFile = new File(CACHE_DIR + cacheFileName);

        try {
            // With overwrite true an existing entry is deleted first so createNewFile can succeed;
            // with false this behaves like the one-argument version.
            if(cacheFile.exists() && overwrite)
                cacheFile.delete();
            
            if(cacheFile.createNewFile())
                return cacheFile;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public File createProfileImageFile(String userNo) {

        // The current time in the hash input gives each call a new name for the same user, so
        // earlier profile files stay on disk until pruned.
        String hash = getMD5Hash("com.almero.app.skyapplike."+userNo+System.currentTimeMillis());
        File file = new File(CACHE_DIR + hash);
        // If a file with this name exists and cannot be deleted, no file is returned.
        if(file.exists() && !file.delete())
            return null;
        
        try {
            if(file.createNewFile())
                return file;
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    public boolean isFileExist(String key) {
        String cacheFileName = getMD5Hash(key);
        File cacheFile = new File(CACHE_DIR + cacheFileName);
        
        return cacheFile.exists();
    }
    
    public String getContactThumbnail(String contactId) {
        // The key is the contact's content URI as a string, matching a file created from that same
        // string.
        Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
        String cacheFileName = getMD5Hash(contactUri.toString());
        File cacheFile = new File(CACHE_DIR + cacheFileName);
        if(cacheFile.exists())
        {
            // An empty file, for example one created but never written, counts as no image and
            // gives the placeholder path.
            if(cacheFile.length() > 0)
                return cacheFile.getAbsolutePath();
            else
                return "./images/common/noimg.png";
        }
        else
            return "./images/common/noimg.png";
    }

    public Bitmap getBitmap(String url) {
        String cacheFileName = getMD5Hash(url);
        File cacheFile = new File(CACHE_DIR + cacheFileName);
        
        Bitmap bitmap = null;
        
        if(cacheFile.exists())  {
            FileInputStream in = null;
            try {
                in = new FileInputStream(cacheFile);                               
                // Touching the modified time marks the file as recently used, so expiry and
                // oldest-first deletion spare files that are still read.
                cacheFile.setLastModified(System.currentTimeMillis());
                bitmap = BitmapFactory.decodeStream(in);
            } catch(IOException e) {
                e.printStackTrace();
            } finally {
                if(in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Null when the file is absent or cannot be decoded as an image.
        return bitmap;
    }
    
    // Once the cache is near its limit, deletes expired files; returns false if nothing could be removed.
    private boolean removeOldCache() {
        boolean remove = false;
        File[] fileList = cacheDir.listFiles();
        int amount = fileList.length;
        
        // Example: at 374 files this returns true at once with nothing deleted; at 375 or more,
        // files older than five days are deleted.
        if(amount >= (MAX_CACHE_AMOUNT*CONDITION)) {
            long currentTime = System.currentTimeMillis();

            for(int i=0;i<amount; i++) {
                long fileLastModifyTime = fileList[i].lastModified();
                if((currentTime - fileLastModifyTime) > TIME_TO_LIMIT) {
                    fileList[i].delete();
                    remove = true;                  
                }
            }
            
            if(remove) return true;
         } else return true;
        
        // False only when the threshold was reached but no file had expired.
        return false;
    }
    
    // When the cache is full, deletes the least recently modified files.
    private void removeOldCacheAnyway() {
        File[] fileList = cacheDir.listFiles();
        
        // Below 500 files nothing is deleted, even though removeOldCache returned false.
        if(fileList.length >= MAX_CACHE_AMOUNT) {
            // Arrays.asList is backed by fileList, so sorting reorders that array in place; the
            // list has a fixed size, and this code only reads it.
            List<File> files = Arrays.asList(fileList);

            try{
                Collections.sort(files, new Comparator<File> () {
                    public int compare(File file1, File file2) {
                        long time1 = file1.lastModified();
                        long time2 = file2.lastModified();
                        // Ascending by modified time, so the least recently touched files come
                        // first.
                        return time1 > time2 ? 1 : time1 < time2 ? -1 : 0;
                    }
                });
            } catch(Exception e) {}
            
            try {
                // The first 100 entries after sorting, the oldest, are deleted; exceptions from
                // sorting or deleting are caught and ignored.
                List<File> subList = files.subList(0, REMOVE_AMOUNT);
                for(int i=0; i<REMOVE_AMOUNT; i++)
                    subList.get(i).delete();
            } catch(Exception e) {}
        }      
    }
            
    private String getMD5Hash(String input) {
        String res = "";
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(input.getBytes());
            byte[] result = md5.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < result.length; i++) {
                // Bytes below 0x10 give a single hex digit, for example 0x0A becomes a, so names
                // vary in length; any change here renames every cached file.
                sb.append(Integer.toHexString(result[i] & 0xFF));
            }
            res = "THUMB_" + sb.toString();
            
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return res;
    }
    
    public String getImageFileBase64String(String filePath)
    {
        String retobj = "";
        File image = new File(filePath);
        if(image.exists())
        {
            Bitmap bit = BitmapFactory.decodeFile(image.getAbsolutePath());
            // a file that is no image yields an empty string
            if(bit == null)
                return retobj;
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bit.compress(Bitmap.CompressFormat.PNG, 30, baos);
            
            // Base64.DEFAULT inserts line breaks, removed here so the result is one unbroken
            // string; a missing file also gives an empty string.
            retobj = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT).replaceAll("\n", "");
        }
        
        return retobj;
    }
}
