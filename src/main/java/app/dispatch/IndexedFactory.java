package app.dispatch;

import java.security.SecureRandom;
import java.util.function.Supplier;

/**
 * Value supplier picked by kind. Kind 8: a fresh Enlil banner group, "A" or "B" with equal chance
 * (BannerGroupStore draws it once and then keeps it on disk).
 */
public final class IndexedFactory implements Supplier<String> {
    public final int kind;

    public IndexedFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final String get() {
        return new SecureRandom().nextBoolean() ? "A" : "B";
    }
}
