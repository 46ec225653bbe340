/*
 * Gives the shared PC/SC token code its exception type, so each error that code builds for this
 * token becomes a JaCartaException.
 */
package kz.fentabex.iola.pcsc.tokens;

import kz.fentabex.iola.exception.IOLACardException;
import kz.fentabex.iola.exception.JaCartaException;

/**
 * A JaCarta over PC/SC; its failures are JaCartaExceptions.
 */
public class JaCarta extends AKPCSCToken {

    static final String CN = JaCarta.class.getSimpleName();

    public JaCarta(String tName, String pin) throws IOLACardException {
        super(tName, pin);
    }

    @Override
    protected IOLACardException error(String errCode, String method, String message) {
        // No cause is attached; CN names the class in the error.
        return new JaCartaException(errCode, CN, method, message, null);
    }
}
