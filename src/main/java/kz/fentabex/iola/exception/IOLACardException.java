package kz.fentabex.iola.exception;

/**
 * Base type for card and token failures; error codes are normally the name() of an ICCodes value.
 */
public class IOLACardException extends GeneralException {

    public enum ICCodes {
        CARDEXCEPTION,
        VERIFYPIN,
        IOEXCEPTION,
        CONSTRUCTOR,
        TOOBIGCERTSIZE,
        SELECT,
        READBINARY,
        GENKEY
    }

    /**
     * Constructor with using explicit parameters
     * @param errCode
     * @param classname
     * @param method
     * @param message
     * @param previous
     */
    public IOLACardException (String errCode,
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
    public IOLACardException (String[] errArr,
                          String classname,
                          String method,
                          GeneralException previous)
    {
        // errArr carries the code at index 0 and the message at index 1.
        super(errArr, classname, method, previous);
    }
}
