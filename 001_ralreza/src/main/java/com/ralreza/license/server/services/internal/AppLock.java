/*
 * Acquires an exclusive operating-system file lock on a hidden lock file in a given directory so
 * that only one process can hold it at a time. isRunning creates the directory if needed, opens
 * the file and tries the lock. Whenever the lock is not obtained it returns true. When the lock is
 * won, it keeps the channel and lock in fields and registers a shutdown hook that releases the
 * lock and deletes the file when the JVM exits.
 */
package com.ralreza.license.server.services.internal;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Single instance application lock.
 */
public class AppLock
{

    private File _file;
    private FileLock _fileLock;
    private FileChannel _fileChannel;
    private final String _directory;

    public AppLock(String directory) {
        _directory = directory;
    }

    /**
     * Returns false only when this call now holds the lock. Any failure counts as another instance
     * running: a directory that cannot be created, an I/O error, or a lock held elsewhere.
     */
    public boolean isRunning() {
        try {
            File parentDirectory = new File(_directory);
            if (!parentDirectory.exists()) {
                if (!parentDirectory.mkdirs()) {
                    return true;
                }
            }

            _file = new File(_directory, ".ls.lock");
            RandomAccessFile randomAccessFile = new RandomAccessFile(_file, "rw");
            _fileChannel = randomAccessFile.getChannel();

            _fileLock = null;
            try {
                // tryLock returns at once instead of blocking. It yields null when another process
                // holds the lock, and throws OverlappingFileLockException when this same JVM
                // already holds it.
                _fileLock = _fileChannel.tryLock();
            } catch (OverlappingFileLockException ofle) {
                closeFileLock();
                return true;
            }
            if (_fileLock == null) {
                closeFileLock();
                return true;
            }

            // The lock is kept until the JVM exits, so the hook is the only place it is released
            // and the file removed.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                closeFileLock();
                deleteFile();
            }));

            return false;
        } catch (IOException e) {
            closeFileLock();
            return true;
        }
    }

    private void closeFileLock() {
        // Each step swallows its own exception so the channel is still closed when the lock is
        // null or already released.
        try { _fileLock.release(); } catch (Exception e) { }
        try { _fileChannel.close(); } catch (Exception e) { }
    }

    private void deleteFile() {
        try { _file.delete(); } catch (Exception e) { }
    }
}
