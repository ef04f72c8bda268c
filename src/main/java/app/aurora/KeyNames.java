package app.aurora;

/**
 * Names of the two repeat-alert kinds (1 = local ovation, 2 = Kp; see NumberParser.repeatKey): the
 * product that unlocks each kind and the name it has in settings requests and in the server's
 * "device" object.
 */
public final class KeyNames {
    private KeyNames() {
    }

    /** Product that must be unlocked before the kind's repeat alert can be changed. */
    public static String productId(int kind) {
        if (kind == 1) return "com.example.app.ovation";
        if (kind == 2) return "com.example.app.kp";
        throw new IllegalArgumentException("kind " + kind);
    }

    /** Query parameter carrying the kind's repeat flag ("1"/"0"), as SettingsUtils.parseSettingsUrl checks it. */
    public static String paramKey(int kind) {
        if (kind == 1) return "localAlertReduceRepeats";
        if (kind == 2) return "kpAlertReduceRepeats";
        throw new IllegalArgumentException("kind " + kind);
    }

    /** Key of the kind's flag in the server's "device" object; the server echoes the parameter. */
    public static String nameOf(int kind) {
        return paramKey(kind);
    }

    /** Same name as paramKey, used when the flags are copied into a full settings request. */
    public static String forIndex(int kind) {
        return paramKey(kind);
    }
}
