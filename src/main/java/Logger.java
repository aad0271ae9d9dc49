/**
 * Static logging entry points plus fixed-size event-timing tables, 115 general slots and one short
 * slot per entry in eventLabels; logError routes through logErrorDetailed.
 */
public abstract class Logger {

public static void debug(String msg) {
}

public static void logError(String msg, Throwable t) {
    // Requests a printed stack trace but no on-screen display.
    logErrorDetailed(msg, t, true, false);
}

public static void logErrorDetailed(String msg, Throwable t, boolean printStack,
                                    boolean showScreen) {
}

private static boolean debugEnabled = false;
/**
 * The general tables run in parallel, so one index means the same event in all four.
 */
private static final int[] eventCounts = new int[115];
private static final long[] eventStarts = new long[115];
private static final long[] eventTotals = new long[115];
private static final String[] eventNames = new String[115];
private static final String[] eventLabels = {"Paint", "WriteRMS", "ReadRMS", "NetTxAscii", "ContEvent"};
/**
 * The short tables are sized from eventLabels, five entries, so one index lines up with one label.
 */
private static final int[] eventCountsShort = new int[eventLabels.length];
private static final long[] eventStartsShort = new long[eventLabels.length];
private static final long[] eventTotalsShort = new long[eventLabels.length];
private static final String[] eventNamesShort = new String[eventLabels.length];
private static final long[] eventSpans = new long[eventLabels.length];
private static final String[] eventLabelsShort = new String[eventLabels.length];
private static long startTime = System.currentTimeMillis();
private static int eventIndex = 0;
}
