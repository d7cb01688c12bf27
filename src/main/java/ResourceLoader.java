/*
 * Runs a background daemon thread that does blocking work for other code: opening a socket,
 * starting a task thread, resolving a host name, writing a pending file into the data folder, or
 * opening a URL relative to the applet. Callers set static pending fields through synchronized
 * methods; each 50 ms pass of run handles at most one job, in that fixed order, and clears its
 * field. start replaces any earlier loop by changing the nonce, which makes the older loop return.
 * request reads a stored file directly on the caller's thread.
 */
import java.applet.Applet;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

final class ResourceLoader implements Runnable {

    /**
     * Masked strings used by position: 10 names the counter file, 8 and 7 wrap request file names,
     * 6 and 5 wrap save file names, 2 and 0 name the index and cache files, 4 is the
     * RandomAccessFile mode, 9 prefixes log lines, 1 is the fallback host name and 3 is printed
     * before a URL opens.
     */
    private static final String[] strings = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), };

    static int status;
    /**
     * volatile so run's write is seen by the wait loop in start.
     */
    private static volatile boolean started;
    /**
     * volatile because start writes it while a loader thread reads it every pass.
     */
    private static volatile int nonce;
    private static InetAddress address;
    private static int port;
    private static Socket socket;
    private static int threadPriority;
    private static Runnable pendingTask;
    private static String pendingHost;
    private static String pendingUrl;
    static int cacheVersion;
    private static DataInputStream urlStream;
    private static int pendingLength;
    private static String pendingName;
    private static byte[] pendingData;
    private static boolean pendingSave;
    static int requestCount;
    static int errorCount;
    private static int saveCounter;
    private static boolean pendingWrite;
    private static int requestCounter;
    static boolean ready;
    static int chunkSize;
    static String savedFile;
    static String hostName;
    static String pathPrefix;
    static RandomAccessFile indexFile;
    static final RandomAccessFile[] cacheFiles;
    static Applet applet;

    ResourceLoader() {
    }

    // reads stored file id of the given index from the data folder and hands it to the texture slots
    void request(int index, int id) {
        byte[] data;
        try {
            // The path is pathPrefix, the index as a folder, then the id as a file; index 2 and id
            // 17 read pathPrefix + "2" + separator + "17".
            data = Files.readAllBytes(new File(pathPrefix + index + File.separator + id).toPath());
        } catch (Exception e) {
            // Any read failure passes null on in place of the bytes.
            data = null;
        }
        ResourceSlot.decode(id, data);
    }

    // strings are stored XOR-masked with a five-step key
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    // Reads or updates this machine's "session counter" file.
    // creates it with a random int when missing or shorter than 4 bytes, then reads the int back
    // return int 0 if err otherwise increment
    private static int readSessionCounter(String dir) {
        try {
            File f = new File(dir + strings[10]);
            // Fewer than 4 bytes cannot hold an int, so the file is rewritten with a random value
            // from 0 to 99999998.
            if (!f.exists() || f.length() < 4L) {
                try (DataOutputStream out = new DataOutputStream(new FileOutputStream(dir + strings[10]))) {
                    out.writeInt((int) (Math.random() * 99999999D));
                }
            }
        } catch (Exception e) {
        }
        // The read runs even if creating failed; the incremented value is not written back, so
        // repeated calls return the same number.
        try (DataInputStream in = new DataInputStream(new FileInputStream(dir + strings[10]))) {
            int read = in.readInt();
            return read + 1;
        } catch (Exception e) {
            return 0;
        }
    }

    static void start(InetAddress address) {
        // Each start gets a fresh nonce; an earlier loop compares it with its own copy and returns
        // once it differs.
        nonce = (int) (Math.random() * 99999999D);

        // give a running loader thread time to see the new nonce and stop
        if (started) {
            try {
                Thread.sleep(500L);
            } catch (Exception e) {
            }
            // Reset so the wait below ends only when the new thread sets it.
            started = false;
        }
        port = 0;

        // Jobs queued before this start are dropped.
        pendingTask = null;
        pendingHost = null;
        pendingName = null;
        pendingUrl = null;

        ResourceLoader.address = address;
        Thread thread = new Thread(new ResourceLoader());
        thread.setDaemon(true);
        thread.start();
        // Blocks the caller, polling every 50 ms, until run has begun.
        while (!started) {
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }
    }

    // ensures the data directory exists and returns its path
    static final String getCacheLocation() {
        String location = AppPaths.directory;
        File folder = new File(location);
        // mkdir makes only the final folder, not missing parents.
        if (!folder.exists())
            folder.mkdir();
        return location;
    }

    /**
     * The raw name is usable at once; the loop later swaps in the resolved name, or strings[1] if
     * lookup fails.
     */
    static synchronized void setHost(String hostName) {
        ResourceLoader.hostName = hostName;
        pendingHost = hostName;
    }

    /**
     * The loop starts the task on its own daemon thread, then applies this priority.
     */
    static synchronized void setTask(Runnable task, int priority) {
        threadPriority = priority;
        pendingTask = task;
    }

    /**
     * Refuses when length exceeds 2,000,000 or a file is already pending; otherwise cycles
     * requestCounter through 0 to 4 and names the file from it, so counter 4 becomes 0 and the
     * name is strings[8] + 0 + strings[7].
     */
    static synchronized boolean queueData(byte[] data, int length) {
        if (length > 2000000) {
            return false;
        }

        if (pendingName != null) {
            return false;
        }

        requestCounter = (requestCounter + 1) % 5;
        pendingLength = length;
        pendingData = data;
        pendingWrite = true;
        pendingName = strings[8] + requestCounter + strings[7];
        return true;
    }

    // queue a request without data
    static synchronized boolean queueRequest() {

        // only one pending file at a time
        if (pendingName != null) {
            return false;
        }

        // no data to write; build the file name
        pendingData = null;
        pendingWrite = true;
        // requestCounter is not advanced here, so this reuses the name from the last queueData.
        pendingName = strings[8] + requestCounter + strings[7];
        return true;
    }

    // queue some file/length of data to be written to the disk
    static synchronized void queueSave(byte[] data, int length) {
        // Refusal is silent because this method returns nothing.
        if (length > 2000000) {
            return;
        }
        if (pendingName != null) {
            return;
        }
        // cycle through five save names
        saveCounter = (saveCounter + 1) % 5;
        pendingLength = length;
        pendingData = data;
        // Makes the loop record the full path in savedFile after writing.
        pendingSave = true;
        pendingName = strings[6] + saveCounter + strings[5];
    }

    static void log(String message) {
        System.out.println(strings[9] + message);
    }

    @Override
    public void run() {
        // Set first so the wait loop in start can return.
        started = true;

        String dir = getCacheLocation();

        cacheVersion = readSessionCounter(dir);

        try {
            // A failure here is printed and skips the files not yet opened; with the index file
            // failing, no cache file opens.
            indexFile = new RandomAccessFile(dir + strings[2], strings[4]);
            for (int i = 0; i < 7; i++) {
                cacheFiles[i] = new RandomAccessFile(dir + strings[0] + i, strings[4]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Captured after setup; the loop quits once start issues a new nonce.
        int startNonce = nonce;
        while (true) {

            if (nonce != startNonce)
                return;

            // handle one pending job per pass
            if (port != 0) {
                try {
                    socket = new Socket(address, port);
                } catch (Exception e) {
                    socket = null;
                }
                // Cleared even when connecting fails, so the attempt is not retried and socket
                // stays null.
                port = 0;
            } else if (pendingTask != null) {
                Thread thread = new Thread(pendingTask);
                thread.setDaemon(true);
                thread.start();
                // Priority is applied after the thread starts, using the value passed to setTask.
                thread.setPriority(threadPriority);
                pendingTask = null;
            } else if (pendingHost != null) {
                try {
                    hostName = InetAddress.getByName(pendingHost).getHostName();
                } catch (Exception e) {
                    hostName = strings[1];
                }
                pendingHost = null;
            } else if (pendingName != null) {
                // With no data only the flags are cleared; a failed write clears pendingSave so
                // savedFile keeps its old value.
                if (pendingData != null) {
                    try (FileOutputStream out = new FileOutputStream(dir + pendingName)) {
                        out.write(pendingData, 0, pendingLength);
                    } catch (Exception e) {
                        pendingSave = false;
                    }
                }

                if (pendingWrite) {
                    pendingWrite = false;
                }
                if (pendingSave) {
                    savedFile = dir + pendingName;
                    pendingSave = false;
                }

                // Freeing the name lets queueData, queueRequest and queueSave accept a new file.
                pendingName = null;
            } else if (pendingUrl != null) {
                try {
                    System.out.println(strings[3]);
                    // Resolved against the applet's code base; while applet is still null from the
                    // static block this throws and urlStream becomes null.
                    urlStream = new DataInputStream(new URL(applet.getCodeBase(), pendingUrl).openStream());
                } catch (Exception e) {
                    urlStream = null;
                }
                pendingUrl = null;
            }

            try {
                // This sleep sets how soon a queued job is noticed.
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }
    }

    static {
        // Seven slots, matching the seven cache files run opens.
        cacheFiles = new RandomAccessFile[7];
        chunkSize = 32;
        indexFile = null;
        applet = null;
        hostName = null;
        savedFile = null;
        ready = true;
        pathPrefix = "";
        socket = null;
        threadPriority = 1;
        pendingTask = null;
        pendingHost = null;
        pendingUrl = null;
        urlStream = null;
        pendingName = null;
        pendingData = null;
    }
}
