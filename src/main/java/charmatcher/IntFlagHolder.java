/*
 * Passes an int and a boolean unchanged to the BillingVerifier constructor and adds nothing else.
 */
package charmatcher;

import app.rating.BillingVerifier;

public final class IntFlagHolder extends BillingVerifier {

    public IntFlagHolder(int value, boolean initiallySet) {
        super(value, initiallySet);
    }

}
