package app.aurora;

/**
 * Small text helpers: kind numbers of a numbered set (values(2) gives {1, 2}, the two repeat-alert
 * kinds) and the string-building steps callers share.
 */
public final class TextUtil {
    private TextUtil() {
    }

    public static int[] values(int count) {
        int[] kinds = new int[count];
        for (int i = 0; i < count; i++) kinds[i] = i + 1;
        return kinds;
    }

    /** Appends a then sepA, and b then sepB, each pair only when its text is non-empty. */
    public static void appendParts(StringBuilder sb, String a, String sepA, String b, String sepB) {
        if (a != null && !a.isEmpty()) sb.append(a).append(sepA);
        if (b != null && !b.isEmpty()) sb.append(b).append(sepB);
    }

    public static String concat(StringBuilder sb, String... parts) {
        appendAll(sb, parts);
        return sb.toString();
    }

    public static void appendAll(StringBuilder sb, String... parts) {
        for (String part : parts) sb.append(part);
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String appendInt(StringBuilder sb, int value, String suffix) {
        return sb.append(value).append(suffix).toString();
    }

    public static String join(String a, String b) {
        return a + b;
    }
}
