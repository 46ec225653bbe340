/*
 * Builds a three-level cause chain, last (code C) wrapping B wrapping first (code A). It checks
 * which end the top accessors read and the order of both trace formats. It also checks the
 * dispatcher with a name it never held.
 */
package kz.fentabex.iola.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kz.fentabex.iola.pcsc.TokenDispatcher;

import org.junit.jupiter.api.Test;

/**
 * Chains of GeneralException, and TokenDispatcher with names it does not hold.
 */
class ErrorChainTest {

    private final GeneralException first = new GeneralException("A", "Card", "select", "no file", null);
    private final GeneralException last = new KaztokenException("C", "Store", "load", "failed",
            new IOLACardException("B", "Token", "read", "no map", first));

    @Test
    void topMembersComeFromTheEarliestException() {
        // The top is the innermost cause, first, not the outermost exception.
        assertSame(first, last.getTopException());
        assertEquals("A", last.getTopErrCode());
        assertEquals("no file", last.getTopMessage());
    }

    @Test
    void traceBackListsTheChainInBothDirections() {
        String topDown = last.traceBack("|");
        // The separator given replaces every line break, and the outermost exception, C, is level
        // 1.
        assertTrue(topDown.startsWith("Calling sequence (top to bottom)|--level 1-"));
        assertTrue(topDown.indexOf("Class/Method: Store/load|Error code  : C|Message     : failed|")
                < topDown.indexOf("--level 3-"));
        assertTrue(topDown.endsWith("Class/Method: Card/select|Error code  : A|Message     : no file|"));

        // Without an argument the trace runs from the innermost cause up to the outermost, one
        // "at" line each, ending with a line break.
        String bottomUp = last.traceBack();
        assertEquals(last.traceBackToTop("\n"), bottomUp);
        assertTrue(bottomUp.indexOf("at Card.select, code A, \"no file\"\n")
                < bottomUp.indexOf("at Token.read, code B, \"no map\"\n"));
        assertTrue(bottomUp.endsWith("at Store.load, code C, \"failed\"\n"));
    }

    @Test
    void dispatcherRefusesUnknownNames() {
        IOLACardException ex = assertThrows(IOLACardException.class, () -> TokenDispatcher.INSTANCE.getToken("nobody"));
        assertEquals(IOLACardException.ICCodes.CARDEXCEPTION.name(), ex.getErrCode());
        // Removing a name the dispatcher never held must not throw.
        TokenDispatcher.INSTANCE.removeToken("nobody");
    }
}
