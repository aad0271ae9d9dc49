/**
 * Lookup table parsed from a server response.
 * Each entry holds a value and a key separated by a delimiter character; they are split into two arrays.
 * Lookups can go from value to key, or from key to value.
 */
public class ResponseTable {
private static String keys[];
private static String values[];
private static String expectedTag;
private static ResponseCallback callback;
public static void parseResponse(String[] bits) {
    int len = bits.length - 2;
    String responseTag = bits[1];
    if(expectedTag != null && expectedTag.equals(responseTag)) {
        ResponseTable.values = new String[len];
        ResponseTable.keys = new String[len];

        int i = 0;
        for(int loopIndex = 2; loopIndex < bits.length; loopIndex++,i++) {
            String[] entryBits = StringUtil.split(bits[loopIndex], '\u0002');
            values[i] = entryBits[0];
            keys[i] = entryBits[1];
        }

        if(callback == null) {
            return;
        }
        callback.onResponseParsed();
    } else {
        Logger.debug("expectedResponseTag:" + expectedTag + " != responseTag:" + responseTag);
    }
}

public static String[] getKeys() {
    return keys;
}

public static String[] getValues() {
    return values;
}

public static boolean isEmpty() {
    return keys == null || keys.length == 0;
}

public static void clear() {
    keys = null;
    values = null;
    callback = null;

}

public static boolean hasData() {
    return keys != null && values != null;
}

public static void expect(String responseTag, ResponseCallback callbackParam) {
    expectedTag = responseTag;
    callback = callbackParam;
}

public static String translateForward(String value) {
    for (int i = 0; i < values.length; i++) {
        if (values[i].equals(value)) {
            return keys[i];
        }
    }
    return "";
}

public static String translateBackward(String key) {
    for (int i = 0; i < keys.length; i++) {
        if (keys[i].equals(key)) {
            return values[i];
        }
    }
    return "";
}
}
