/*
 * Gives the shared PC/SC token code its exception type, so each error that code builds for this
 * token becomes a KaztokenException.
 */
package kz.fentabex.iola.pcsc.tokens;

import kz.fentabex.iola.exception.IOLACardException;
import kz.fentabex.iola.exception.KaztokenException;

/**
 * A Kaztoken over PC/SC; its failures are KaztokenExceptions.
 */
public class Kaztoken extends AKPCSCToken {

    static final String CN = Kaztoken.class.getSimpleName();

    public Kaztoken(String tName, String pin) throws IOLACardException {
        super(tName, pin);
    }

    @Override
    protected IOLACardException error(String errCode, String method, String message) {
        // No cause is attached; CN names the class in the error.
        return new KaztokenException(errCode, CN, method, message, null);
    }
}
