/*
 * Runs command strings one after another on a single background thread, and separately copies app
 * assets to files. addcommand queues a command, run takes commands in arrival order, and
 * executeCommand starts each one with Runtime.exec and blocks until it ends. For every process,
 * two StreamGobbler threads drain its error and output streams into the log while a WatchProcess
 * thread destroys it if it runs too long. Once the process ends, destoryObjects interrupts the
 * helpers and destroys the process.
 */
package com.android.emailcommon.utility;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class FileOperate implements Runnable {
    /**
     * Unbounded first-in first-out queue shared by callers of addcommand and the worker thread.
     */
    private BlockingQueue<String> mCommands = new LinkedBlockingQueue<String>();

    private static FileOperate mInstance = null;

    private Thread mThread;

    /**
     * The thread is started on first use and never stops, since run loops forever.
     */
    public static synchronized FileOperate getInstance() {
        if (null == mInstance) {
            mInstance = new FileOperate();
            mInstance.mThread = new Thread(mInstance);
            mInstance.mThread.start();
        }
        return mInstance;

    }

    /**
     * Copies an asset to destname in 1 KB chunks. The streams are closed also when an exception
     * occurs.
     */
    public static void CopyDataBase(Context context, String databaseName, String destname)
            throws IOException {
        try (InputStream myInput = context.getAssets().open(databaseName);
                OutputStream myOutput = new FileOutputStream(destname)) {
            byte[] buffer = new byte[1024];
            int length;

            // read returns -1 at end of stream, which ends the loop.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
        }
    }

    /**
     * Only queues the command; it runs later on the worker thread, so the caller gets no exit
     * status or output.
     */
    public void addcommand(String command) {
        try {
            mCommands.add(command);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void run() {
        while (true) {
            String command = null;
            try {
                // take blocks until a command arrives. An interrupt leaves command null, and after
                // a short pause the loop waits again, so interruption never stops the worker.
                command = mCommands.take();
            } catch (InterruptedException e1) {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogHelper.e("Email", "execute FileCommand sleep error ", e);
                }
            }
            if (null != command) {
                executeCommand(command);
            }
        }
    }

    private static void executeCommand(String cmd) {
        Process proc = null;
        StreamGobbler errorGobbler = null;
        StreamGobbler outputGobbler = null;
        WatchProcess watchProcess = null;
        try {
            // exec with a single string splits it on whitespace and runs it without a shell, so
            // quotes, pipes and redirections are not interpreted.
            proc = Runtime.getRuntime().exec(cmd);
            errorGobbler = new StreamGobbler(proc.getErrorStream(), "Error");
            outputGobbler = new StreamGobbler(proc.getInputStream(), "Output");
            watchProcess = new WatchProcess(proc, errorGobbler, outputGobbler);
            // Both pipes must be drained, or a chatty child can block once a pipe fills and would
            // then end only when the watcher destroys it.
            watchProcess.start();
            errorGobbler.start();
            outputGobbler.start();
            // Returns when the process exits or is destroyed; a process still running after 10
            // seconds is destroyed by the watcher, so waitFor returns then. Because the worker
            // waits here, commands never overlap.
            proc.waitFor();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            LogHelper.e("Email", ioe.getMessage(), ioe);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
            LogHelper.e("Email", ie.getMessage(), ie);
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.e("Email", ex.getMessage(), ex);
        } finally {
            // Runs on every path, including an exec failure where the process and helper threads
            // were never made.
            destoryObjects(proc, errorGobbler, outputGobbler, watchProcess);
        }
    }

    private static void destoryObjects(Process proc, StreamGobbler errorGobbler,
            StreamGobbler outputGobbler, WatchProcess watchProcess) {
        if (null != errorGobbler) {
            try {
                errorGobbler.interrupt();
            } catch (Exception ex) {
            }
        }
        if (null != outputGobbler) {
            try {
                outputGobbler.interrupt();
            } catch (Exception ex) {
            }
        }
        if (null != proc) {
            try {
                proc.destroy();
            } catch (Exception ex) {
            }
        }

        // Interrupting the watcher ends its sleep early, so it does not act after the process is
        // done. If exec failed, the watcher is null and the resulting exception is swallowed.
        try {
            watchProcess.interrupt();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads one process stream line by line into the log; both stream types are logged at error
     * level.
     */
    static class StreamGobbler extends Thread {
        InputStream is;
        String type;

        StreamGobbler(InputStream is, String type) {
            this.is = is;
            this.type = type;
        }

        @Override
        public void run() {
            try {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                int iCount = 0;
                while ((line = br.readLine()) != null) {
                    iCount++;
                    if (type.equals("Error")) {
                        LogHelper.e("Email", line);
                    } else
                        LogHelper.e("Email", line);
                    // Logs 101 lines, then reads the rest unlogged so the child never stalls on a
                    // full pipe.
                    if (iCount > 100) {
                        while (br.readLine() != null) {
                        }
                        break;
                    }
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // WatchProcess kills the process after 10 seconds.
    static class WatchProcess extends Thread {
        Process mProcess;
        StreamGobbler mErrorGobbler;
        StreamGobbler mOutputGobbler;

        WatchProcess(Process process, StreamGobbler errorGobbler, StreamGobbler outputGobbler) {

            this.mProcess = process;
            this.mErrorGobbler = errorGobbler;
            this.mOutputGobbler = outputGobbler;
        }

        @Override
        public void run() {
            // An interrupt during the sleep, the usual case when the process ends first, makes the
            // watcher log the message and return without touching anything.
            try {
                sleep(10 * 1000);
                if (null != mErrorGobbler) {
                    try {
                        mErrorGobbler.interrupt();
                    } catch (Exception ex) {
                    }
                }
                if (null != mOutputGobbler) {
                    try {
                        mOutputGobbler.interrupt();
                    } catch (Exception ex) {
                    }
                }
                if (null != mProcess) {
                    try {
                        mProcess.destroy();
                    } catch (Exception ex) {
                    }
                }
            } catch (InterruptedException ie) {
                if (null != ie && null != ie.getMessage()) {
                    LogHelper.d("Email", ie.getMessage());
                }
            } catch (Exception ex) {
                if (null != ex && null != ex.getMessage()) {
                    LogHelper.d("Email", ex.getMessage());
                }
            }
        }
    }
}
