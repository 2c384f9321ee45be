/*
 * Manages a package's zip archive and the folder it is unpacked into. The constructor fixes the
 * archive at archivesDir/<name>.zip and creates both folders. getArchiveFromRaw or downloadArchive
 * (the latter after setRemoteUrl) writes that one archive file, and extract then reads it and
 * unzips it into the packages folder. The methods report failure through the log and a false
 * return instead of throwing; getArchiveFromRaw only logs.
 */
package com.zaltator.entities;

import android.content.Context;

import com.zaltator.managers.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A web package: a zip archive (from the raw resources or downloaded) and the folder it is extracted into.
 */
public class Package {
    private static final String TAG = "Package";
    private static final int BUFFER_SIZE = 4 * 1024;

    private String mName;
    private File mArchive;
    private File mPackagesDirectory;
    private String mRemoteUrl;

    public Package(String name, File archivesDir, File packagesDir) throws IOException {
        mName = name;
        // The package name is used twice: here as the archive's file name, and in
        // getArchiveFromRaw as the raw resource name, so the two must match.
        mArchive = new File(makeDirectory(archivesDir), name + ".zip");
        mPackagesDirectory = makeDirectory(packagesDir);
    }

    public void setRemoteUrl(String url) {
        mRemoteUrl = url;
    }

    /**
     * Copy the archive from the raw resource that has the package's name.
     */
    public void getArchiveFromRaw(Context ctx) {
        // getIdentifier returns 0 when no raw resource has this name; openRawResource(0) then
        // throws Resources.NotFoundException, which the catch below logs.
        int resId = ctx.getResources().getIdentifier(mName, "raw", ctx.getPackageName());

        try {
            InputStream in = ctx.getResources().openRawResource(resId);
            try {
                copy(in, mArchive);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Logger.e(TAG, "failed to copy the raw archive", e, mName);
        }
    }

    public boolean downloadArchive(Context ctx) {
        try {
            // If setRemoteUrl was never called, new URL(null) throws MalformedURLException, an
            // IOException, so the method returns false.
            HttpURLConnection connection = (HttpURLConnection) new URL(mRemoteUrl).openConnection();
            try {
                // Any status other than 200 counts as a failure, and the archive file is left
                // untouched.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Logger.w(TAG, String.format("download failed. status: %d. url: %s", connection.getResponseCode(), mRemoteUrl));
                    return false;
                }
                InputStream in = connection.getInputStream();
                try {
                    copy(in, mArchive);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            return true;
        } catch (IOException e) {
            Logger.e(TAG, "download failed", e, mRemoteUrl);
            return false;
        }
    }

    /**
     * Extract the archive into the packages folder.
     */
    public boolean extract() {
        try {
            ZipInputStream zip = new ZipInputStream(new FileInputStream(mArchive));
            try {
                ZipEntry entry;
                int entries = 0;
                // The trailing separator stops a sibling folder from passing the prefix test: with
                // folder "/p/", a target "/p2/a" becomes "/p2/a/", which does not start with
                // "/p/".
                String folder = mPackagesDirectory.getCanonicalPath() + File.separator;
                while ((entry = zip.getNextEntry()) != null) {
                    entries++;
                    File target = new File(mPackagesDirectory, entry.getName());
                    // Canonical paths resolve ".." in entry names: the entry "../x" under "/p"
                    // becomes "/p/../x", then "/x/", and is rejected. The exception goes to the
                    // catch below, so extract returns false.
                    if (!(target.getCanonicalPath() + File.separator).startsWith(folder)) {
                        throw new IOException("entry outside the packages folder: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        makeDirectory(target);
                    } else {
                        makeDirectory(target.getParentFile());
                        // ZipInputStream.read returns -1 at the end of the current entry, so copy
                        // writes only this entry's bytes. copy does not close the zip stream,
                        // which keeps it open for the next entry.
                        copy(zip, target);
                    }
                }
                // If no entry can be read from the archive, extraction counts as a failure and
                // does not pass as an empty success.
                if (entries == 0) {
                    throw new IOException("no entry could be read");
                }
            } finally {
                zip.close();
            }
            return true;
        } catch (IOException e) {
            Logger.e(TAG, "extraction failed", e, mArchive.getAbsolutePath());
            return false;
        }
    }

    private static File makeDirectory(File dir) throws IOException {
        // A folder that already exists is accepted. A path that exists as a plain file fails both
        // checks and throws.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("unable to create " + dir.getAbsolutePath());
        }
        return dir;
    }

    /**
     * Overwrites target from the start and closes only the output stream; the caller owns and
     * closes in.
     */
    private static void copy(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;

            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        } finally {
            out.close();
        }
    }
}
