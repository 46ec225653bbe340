/*
 * Gives the shared PC/SC token code its exception type, so each error that code builds for this
 * token becomes an EToken72KException.
 */
package kz.fentabex.iola.pcsc.tokens;

import kz.fentabex.iola.exception.IOLACardException;
import kz.fentabex.iola.exception.EToken72KException;

/**
 * An eToken 72K over PC/SC; its failures are EToken72KExceptions.
 */
public class EToken72K extends AKPCSCToken {

    static final String CN = EToken72K.class.getSimpleName();

    public EToken72K(String tName, String pin) throws IOLACardException {
        super(tName, pin);
    }

    @Override
    protected IOLACardException error(String errCode, String method, String message) {
        // No cause is attached; CN names the class in the error.
        return new EToken72KException(errCode, CN, method, message, null);
    }
}
