/*
 * Catches exceptions that no thread handled. It turns the cause chain into a stack summary of at
 * most MAX_LOG_LENGTH characters, then starts UncaughtExceptionActivity in a new task with that
 * text and kills the process. uncaughtException calls handleException, which calls resolve, which
 * calls the recursive resolveCause; addExceptionString formats one frame. Frames are trimmed
 * around the first frame whose class name contains KEYWORD. If handling returns false, the earlier
 * default handler gets the exception, or the process is killed after a pause.
 */
package com.garvatro.bbs;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garvatro.bbs.activity.UncaughtExceptionActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Reports uncaught exceptions by opening UncaughtExceptionActivity with a
 * shortened stack trace.
 */

public class GUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
    protected static final String ERROR_MAIL = "";
    private static final int MAX_LOG_LENGTH = 500;

    /**
     * Its contents are copied to the front of every report built by resolve.
     */
    private static StringBuffer errorDataBuffer = new StringBuffer();
    private static String TAG = GUncaughtExceptionHandler.class.getSimpleName();
    private static int FRIST_LINE = 3;// leading stack lines that are always kept
    private static String KEYWORD = "com.jd.vendor";// class name part marking the frames of interest

    private Context context;
    private Thread.UncaughtExceptionHandler mDefaultHandler;


    public GUncaughtExceptionHandler(Context context)
    {
        this.context = context;
        // Read before BaseApplication installs this object, so it holds the handler that was in
        // place before.
        this.mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }



    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        Log.w(TAG, ex.toString());
        // handleException returns false only for a null throwable; otherwise it kills the process
        // itself.
        boolean handled = handleException(ex);
        if (!handled && mDefaultHandler != null)
        {
            mDefaultHandler.uncaughtException(thread, ex);
        } else if (!handled)
        {
            // Sleep
            try
            {
                // When no earlier handler exists, waits three seconds before ending the process.
                Thread.sleep(3 * 1000);
            }
            catch (InterruptedException e)
            {
                Log.e(TAG, "Error : ", e);
            }
            exit();
        }
    }


    private void exit()
    {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }


    /**
     * @return true if the exception was handled
     */
    private boolean handleException(Throwable ex)
    {
        if (ex == null)
        {
            return false;
        }
        String error = resolve(ex);
        Intent intent = new Intent(context, UncaughtExceptionActivity.class);
        intent.putExtra(Intent.EXTRA_TEXT, error);
        // NEW_TASK is required when starting an activity from a non-Activity context, such as the
        // Application that BaseApplication passes in.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        exit();
        return true;
    }


    /**
     * Builds the report text; if building it throws, the trace of that new exception is returned
     * instead.
     */
    public static String resolve(Throwable e)
    {
        Log.e(TAG, "The original Exception: " + e.toString());
        try
        {
            StringBuffer exceptionString = new StringBuffer();
            exceptionString.append(errorDataBuffer.toString());

            // isFirst true makes the outermost exception print its header and leading frames even
            // when it has a cause.
            resolveCause(e, exceptionString, true);
            Log.e(TAG, "size = " + exceptionString.length());
            Log.e(TAG, exceptionString.toString());
            return exceptionString.toString();
        } catch (Exception ex)
        {
            Writer w = new StringWriter();
            ex.printStackTrace(new PrintWriter(w));
            return w.toString();
        }

    }


    // Appends a shortened trace of the cause chain to sb, limited to MAX_LOG_LENGTH
    private static void resolveCause(Throwable cause, StringBuffer sb,
            boolean isFirst)
    {
        if (cause == null)
        {
            return;
        }

        StringBuffer temp = new StringBuffer();

        int recordLine = -1;// first line index from which frames are kept
        // Only the outermost throwable and the innermost cause get a header and frames; middle
        // links of the chain are only recursed into.
        if (isFirst || cause.getCause() == null)
        {
            temp.append(cause.toString());
            temp.append("-");
            StackTraceElement[] stack = cause.getStackTrace();
            for (int i = 0; i < stack.length; i++)
            {
                // The first FRIST_LINE frames are always kept; if one of them is a KEYWORD frame,
                // the innermost cause keeps every later frame from index FRIST_LINE on.
                if (i < FRIST_LINE)
                {
                    addExceptionString(i, stack, temp);
                    if (stack[i].getClassName().contains(KEYWORD))
                    {
                        recordLine = FRIST_LINE;
                    }
                } else
                {
                    // Frames past the first FRIST_LINE are listed only for the innermost cause; an
                    // outer exception that has a cause drops them.
                    if (cause.getCause() == null)
                    {
                        // Until a KEYWORD frame is found, nothing is added; the first match sets
                        // the start, and every frame from there on is added. With KEYWORD first at
                        // index 6, frames 3 to 5 are skipped and 6 onward are kept.
                        if (recordLine == -1)
                        {
                            if (stack[i].getClassName().contains(KEYWORD))
                            {
                                recordLine = i;
                                addExceptionString(i, stack, temp);
                            }
                        }
                        else if (cause.getCause() == null && i >= recordLine)
                        {
                            addExceptionString(i, stack, temp);
                        }

                    }
                }

            }
            if (cause.getCause() != null)
            {
                // The cause's text is appended to temp after this throwable's frames, so the
                // report reads from outer to inner.
                resolveCause(cause.getCause(), temp, false);
            }
            else if (recordLine == -1)
            {
                Log.v(TAG, "recordLine == -1" + "recordLine == -1");
                // With no KEYWORD frame at all, the frames after the first FRIST_LINE are listed too.
                for (int i = FRIST_LINE; i < stack.length; i++)
                {
                    addExceptionString(i, stack, temp);
                }

            }
        } else
        {
            resolveCause(cause.getCause(), temp, false);
        }

        // Room left in sb, e.g. 500 - 120 - 1 = 379 when sb already holds 120 characters.
        int maxLength = MAX_LOG_LENGTH - sb.length() - 1;
        if (maxLength < 1)
        {
            return;
        }
        if (temp.length() > maxLength)
        {
            // Keeps the tail of temp, from length - maxLength to length - 1, so the final
            // character is dropped. For example, 600 characters with room 379 appends characters
            // 221 to 598, which is 378 characters.
            sb.append(temp.substring(temp.length() - maxLength,
                    temp.length() - 1));
        } else
        {
            sb.append(temp);
        }

    }


    private static void addExceptionString(int index,
            StackTraceElement[] stack, StringBuffer sb)
    {
        // Formats one frame as class.method(line) plus a newline; getLineNumber gives a negative
        // value when the line is unknown.
        sb.append(stack[index].getClassName()).append(".")
                .append(stack[index].getMethodName()).append("(")
                .append(stack[index].getLineNumber()).append(")").append("\n");
    }
}
