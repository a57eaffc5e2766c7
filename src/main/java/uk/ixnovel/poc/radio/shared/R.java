package uk.ixnovel.poc.radio.shared;

/** Android resource identifiers. */
public final class R {
    private R() {
    }
}
