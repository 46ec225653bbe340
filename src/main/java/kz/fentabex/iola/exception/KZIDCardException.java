package kz.fentabex.iola.exception;

/**
 * Card-specific failures; IDCCodes names the operations that may fail here.
 */
public class KZIDCardException extends IOLACardException{
    
    public enum IDCCodes {
        UPDATEPARAMS,
        GETPARAMS
    }
    
    /**
     * Constructor with using explicit parameters
     * @param errCode
     * @param classname
     * @param method
     * @param message
     * @param previous
     */
    public KZIDCardException (String errCode,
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
    public KZIDCardException (String[] errArr,
                          String classname,
                          String method,
                          GeneralException previous)
    {
        // errArr must hold at least two strings, code then message.
        super(errArr, classname, method, previous);
    }
}
