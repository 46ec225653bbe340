package kz.fentabex.iola.exception;

/**
 * Token-specific failures; its IDCCodes enum shares only its name with the one in
 * KZIDCardException.
 */
public class KorganSException extends IOLACardException {

    public enum IDCCodes {
        LIBEXCEPTION,
        NATIVEFUNCTIONEXCEPTION,
        X509EXCEPTION,
        OTHEREXCEPTION,
        DEVICEFULLEXCEPTION,
        CERTPUBLICKEYNOTFOUND
    }

    /**
     * Constructor with using explicit parameters
     * @param errCode
     * @param classname
     * @param method
     * @param message
     * @param previous
     */
    public KorganSException (String errCode,
                            String classname,
                            String method,
                            String message,
                            GeneralException previous)
    {
        super(errCode, classname, method, message, previous);
    }

    /**
     * Constructor with using one parameter - array containing 2 strings (error code and message)
     * @param errArr
     * @param classname
     * @param method
     * @param previous
     */
    public KorganSException (String[] errArr,
                          String classname,
                          String method,
                          GeneralException previous)
    {
        // errArr must hold at least two strings, code then message.
        super(errArr, classname, method, previous);
    }
}
