/*
 * Stand-in for com.dropbox.client2.DropboxAPI of the Dropbox SDK 1.x for Android. The SDK's
 * servers (API v1) are retired and no registry serves a client that works here, so the account's
 * files are a local folder: the system property "dropbox.folder" names it, by default the folder
 * "Dropbox" on the external storage. Paths are absolute within it ("/" is its root).
 */
package com.dropbox.client2;

import android.os.Environment;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DropboxAPI<SESS_T extends Session> {

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /** The account's folder that the system property "dropbox.folder" names. */
    static File root() {
        String folder = System.getProperty("dropbox.folder");
        return folder != null ? new File(folder) : new File(Environment.getExternalStorageDirectory(), "Dropbox");
    }

    /** The file at an account path, refused when it lies outside the account's folder. */
    private static File toFile(String path) throws DropboxException {
        File root = root();
        root.mkdirs();
        try {
            String rootPath = root.getCanonicalPath();
            String filePath = new File(root, path).getCanonicalPath();
            if (!filePath.equals(rootPath) && !filePath.startsWith(rootPath + File.separator)) {
                throw new DropboxServerException("Bad Request", "Path '" + path + "' is outside the account");
            }
            return new File(filePath);
        } catch (IOException e) {
            throw new DropboxException(e.getMessage());
        }
    }

    /** The account path of a file that toFile gave. */
    private static String toPath(File file) throws DropboxException {
        try {
            String relative = file.getPath().substring(root().getCanonicalPath().length());
            return relative.length() == 0 ? "/" : relative.replace(File.separatorChar, '/');
        } catch (IOException e) {
            throw new DropboxException(e.getMessage());
        }
    }

    private static Entry toEntry(File file, String path, boolean list) {
        Entry entry = new Entry();
        entry.path = path;
        entry.isDir = file.isDirectory();
        entry.bytes = entry.isDir ? 0 : file.length();
        entry.modified = RESTUtility.dateFormat().format(new Date(file.lastModified()));
        if (list && entry.isDir) {
            entry.contents = new ArrayList<Entry>();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    entry.contents.add(toEntry(child, ("/".equals(path) ? "" : path) + "/" + child.getName(), false));
                }
            }
        }
        return entry;
    }

    /** The entry at path; with list, a folder's entry holds its contents. */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        // fileLimit, hash and rev are ignored in this stub; the SDK refuses a folder with more
        // entries than fileLimit, answers an unchanged hash with a 304 error and reads the given
        // revision.
        File file = toFile(path);
        if (!file.exists()) {
            throw new DropboxServerException("Not Found", "Path '" + path + "' not found");
        }
        return toEntry(file, toPath(file), list);
    }

    public Entry createFolder(String path) throws DropboxException {
        File file = toFile(path);
        if (file.exists()) {
            throw new DropboxServerException("Forbidden", "A file or folder already exists at path '" + path + "'");
        }
        if (!file.mkdirs()) {
            throw new DropboxException("Could not create folder '" + path + "'");
        }
        return toEntry(file, toPath(file), false);
    }

    /** Deletes the file or the folder with all it holds. */
    public void delete(String path) throws DropboxException {
        File file = toFile(path);
        if (!file.exists()) {
            throw new DropboxServerException("Not Found", "Path '" + path + "' not found");
        }
        if ("/".equals(toPath(file))) {
            throw new DropboxServerException("Forbidden", "The root folder can't be deleted");
        }
        deleteRecursively(file);
    }

    private static void deleteRecursively(File file) throws DropboxException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (!file.delete()) {
            throw new DropboxException("Could not delete '" + file.getName() + "'");
        }
    }

    /** A file or folder of the account. */
    public static class Entry {
        /** The file's size in bytes. */
        public long bytes;
        /** The last change, in the form that RESTUtility.parseDate reads. */
        public String modified;
        /** The absolute path within the account, for example "/docs/a.txt". */
        public String path;
        public boolean isDir;
        /** Always false here: a deleted file is gone from the folder. */
        public boolean isDeleted;
        /** A folder's contents, when metadata was asked to list them; else null. */
        public List<Entry> contents;
    }
}
