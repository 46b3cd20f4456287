package com.calvilor.camera;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

/**
 * This function keeps track of the video files on the archive.
 * Deletes oldest videos to make room for new videos.
 */

public class VideoArchive {

    /**
     * Every archive file starts with this prefix. Eviction matches only the prefix, so any user's
     * oldest video may be removed.
     */
    private static final String VIDEO_FILE_PREFIX = "video_";
    private static int KEEP_FILE_RETENTION_DAYS = 15;
    /**
     * 15 days is 15 * 86,400,000 = 1,296,000,000 ms, which fits in an int. 25 days or more would
     * overflow.
     */
    private static int KEEP_FILE_RETENTION_MILLIS = KEEP_FILE_RETENTION_DAYS * 60 * 60 * 24 * 1000;
    /**
     * The free-space floor in bytes: 72,000,000, about 68.7 MiB.
     */
    private static long MINIMUM_DISK_SPACE_AVAILABLE = 72000000;

    /**
     * Kept copies start with keep_ and so never match the video_ eviction filter. Only the
     * retention purge removes them.
     */
    private static final String NO_DELETE_FILE_PREFIX = "keep_";

    Context context;
    String userid;

    public VideoArchive(Context context, String userid)
    {
        this.userid = userid;
        this.context = context;
    }

    /**
     * Called to request the videoArchive to give a filename from the archive.
     * @return The full path name of the new video file.
     */
    public String add()
    {
        // At most one file is deleted per call. The name is returned even if that deletion did not
        // free enough space.
        String filename = getVideoFilename();
        String path = new File(filename).getParent();
        if(!doesFileHaveSpace(path))
        {
            deleteOldestVideoFromPath(path);
        }
        return filename;
    }

    /**
     * Get the filename of the video to be captured.
     * @return The full path name.
     */
    private String getVideoFilename(){
        String path = getVideoFilePath();
        // Names resolve only to the second, e.g. video_<userid>_yyyy-MM-dd_HHmmss.mp4, so two adds
        // in the same second get the same name.
        String date = new SimpleDateFormat("yyyy-MM-dd_HHmmss").format(new Date());
        String filenamePath = path + File.separator + VIDEO_FILE_PREFIX + userid + "_" + date + ".mp4";
        return filenamePath;
    }

    /**
     * Get the path to save the file.
     * If the SD card is mounted, then it selects the SD card.   This is setup to be the alternate disk.
     * Get back all the external storage locations.  If there are two, it uses the second one.
     * Otherwise, it uses the public movies directory.
     * @return The folder path.
     */
    private String getVideoFilePath(){

        String path = null;

        //get the list of external files
        File[] filelist = context.getExternalFilesDirs(null);

        // The second getExternalFilesDirs entry is taken as the removable card. An entry can be
        // null while its volume is unavailable.
        if(isSDCardMounted()) {
            //let's try to find the SD card. First find returned filelist array > 1
            if(filelist.length >= 2) {
                //get the sd path
                if(filelist[1] != null) {
                    path = filelist[1].getPath();
                }
            }
        }

        // Falls back to the shared public Movies directory.
        if ( path == null)
        {
            //use the other path
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath();
        }

        return path;
    }

    /**
     * Delete the oldest video from the given path.
     * @param path The folder to look in
     */
    private void deleteOldestVideoFromPath(String path){
        //get the oldest file in path
        File file = getOldestVideoFile(path);

        if ( file != null) {
            //delete the video if there is one.  It is fine if there is none,
            //then no additional space is created
            file.delete();
        }
    }

    /**
     * Get oldest video from the given path.
     * @param path The folder to look in
     */
    private File getOldestVideoFile(String path){
        //get the oldest file in path

        File file = null;

        // listFiles returns null when the path is not a readable directory; this is checked below.
        File[] files = new File(path).listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.getName().startsWith(VIDEO_FILE_PREFIX) ; //choose files that have path prefix
            }
        });

        if ( files != null && files.length != 0){
            //sort them and get oldest one

            Arrays.sort(files, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    // Sorts by lastModified in descending order (f2 before f1): newest first,
                    // oldest last.
                    return Long.valueOf(f2.lastModified()).compareTo(
                            f1.lastModified());

                }
            });

            //return last one since the newest are in the front and the oldest is at the end
            file = files[files.length - 1];

        }
        return file;
    }


    public void deleteAllRollingVideoFiles(IDeleteFileChecker deleteFileChecker)
    {
        //get the list of files and delete any that start with the userId.  Each user
        //has its own name for rolling files.
        String path = getVideoFilePath();

        File[] files = getRollingVideoFileNames(path);

        if ( files != null){
            for (File f : files)
            {
                // Each file's errors, including the checker's, are swallowed so the remaining
                // files are still processed.
                try {
                    String filename = f.getName();
                    //check if the file is OK to delete
                    if(deleteFileChecker.isFileOKToDelete(filename) )
                    {
                        //delete it
                        f.delete();
                    }
                } catch (Exception ex)
                {

                }
            }
        }
    }

    /**
     * Filter filenames to just get the files for this user that were for a rolling video
     * @return array of filenames
     */
    private File[] getRollingVideoFileNames(String path)
    {
        File[] files = new File(path).listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.getName().startsWith(VIDEO_FILE_PREFIX + userid) ; //choose files that have path prefix
            }
        });

        // An empty result is turned into null, so callers test only for null.
        if ( files == null || files.length == 0){
            files = null;
        }

        return files;
    }

    /**
     * See if there is enough disk space to copy a new video file
     * @param path path of folder to check
     * @return true if space is available
     */
    private boolean doesFileHaveSpace(String path){

        File file = new File(path);
        Long availableSpace = file.getFreeSpace();

        boolean hasSpace = true;
        // An unwritable folder counts as lacking space, which also triggers eviction.
        if ( !file.canWrite() || availableSpace < MINIMUM_DISK_SPACE_AVAILABLE){
            hasSpace = false;
        }

        return hasSpace;
    }

    public interface IDeleteFileChecker
    {
        boolean isFileOKToDelete(String filename);
    }

    public class CopyFileThread extends Thread
    {
        File src;
        File dst;

        /**
         * Kept as a field so the anonymous filter can read it. It is reset on each call.
         */
        long retentionDateMillis = 0;

        public CopyFileThread(File src, File dst)
        {
            this.src = src;
            this.dst = dst;
        }

        @Override
        public void run(){
            try {
                copy();
            } catch (Exception ex)
            {
                // a partial copy would pass for the kept clip, so a later request could not copy it again
                dst.delete();
            }
        }

        public void copy() throws IOException {

            // Expired keep files are purged before every copy, on this worker thread.
            deleteOldKeepVideoFiles();

            src.setReadOnly();
            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dst);
                try{
                    //transfer bytes from in to out
                    byte[] buf = new byte[1024 * 100];
                    int len;
                    // read returns -1 at end of stream and never 0 for a non-empty buffer, so the
                    // loop ends exactly at EOF.
                    while((len = in.read(buf)) > 0 ){
                        out.write(buf, 0, len);
                    }
                } finally {
                    // The nested finally blocks close output before input, and close input even
                    // when opening the output fails.
                    out.close();
                }
            } finally {
                in.close();
            }
        }

        /**
         * Before a keep file is saved, delete any old keep files to keep space
         */
        private void deleteOldKeepVideoFiles()
        {
            String path = getKeepFilePath();
            if ( path != null) {
                File[] files = getFilesOlderThanRetentionPeriod(path);
                if (files != null && files.length > 0)
                {
                    for(int i =0; i < files.length; i++) {
                        files[i].delete();
                    }
                }
            }

        }

        private File[] getFilesOlderThanRetentionPeriod(String path)
        {
            //calculate retention date and select the keep files last modified on or before that time

            Calendar cal = Calendar.getInstance();
            // The cutoff is now minus 15 calendar days. A keep file modified 16 days ago is
            // deleted; one modified 14 days ago stays.
            cal.add(Calendar.DAY_OF_YEAR, -KEEP_FILE_RETENTION_DAYS);
            retentionDateMillis = cal.getTimeInMillis();

            File[] files = new File(path).listFiles(new FileFilter() {
                public boolean accept(File file) {
                    return file.getName().startsWith(NO_DELETE_FILE_PREFIX) && (retentionDateMillis - (file.lastModified())) >= 0 ; //choose files that have path prefix
                }
            });

            // An empty array becomes null; the caller checks for both.
            if ( files != null && files.length == 0){
                files = null;
            }

            return files;
        }
    }


    public void doNotDeletFile(String fileName)
    {
        File src = new File(fileName);
        String filename = src.getName();
        String folder = src.getParent();
        // Renames in place with keep_ added, which takes the file out of the video_ eviction set.
        File dst = new File(folder + File.separator + NO_DELETE_FILE_PREFIX + filename);

        //rename the file so it is not deleted
        src.renameTo(dst);
    }

    /**
     * Copy the given file to the keep folder with a background thread
     * @param fileName The file to copy
     */
    public void copyFileToInternalStorage(String fileName)
    {
        String path = getKeepFilePath();
        File src = new File(fileName);
        String filename = src.getName();
        // The copy goes to the keep folder as keep_ plus the original name.
        String keepFilename = path + File.separator + NO_DELETE_FILE_PREFIX + filename;

        File dst = new File(keepFilename);
        // An existing copy means this name was kept already, so it is not copied twice.
        if ( dst.exists()){
            //filename has already been saved to the archive.  Do not save twice.
            return;
        }

        CopyFileThread copyFileThread = new CopyFileThread(src, dst);
        copyFileThread.start();
    }

    /**
     * Get the path to store files.
     * @return The folder path for keep files.
     */
    private String getKeepFilePath(){
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath();
        if ( path == null)
        {
            path = Environment.getExternalStorageDirectory().getPath();
        }

        return  path;
    }

    private boolean isSDCardMounted()
    {
        boolean isAvailable = false;

        // Checks only the primary external storage state; the card path itself comes from
        // getExternalFilesDirs.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            isAvailable = true;
        }
        return isAvailable;
    }

    private String getFileExtension(File file) {
        String name = file.getName();
        //return the extension, or empty if there is none or the name starts with the dot
        if (name.lastIndexOf(".") != -1 && name.lastIndexOf(".") != 0) {
            return name.substring(name.lastIndexOf(".") + 1);
        }
        return "";
    }
}
