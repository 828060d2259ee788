/*
 * Checks the state PrintTestSupport.init leaves: initPrint was refused and logged, the default
 * page range still verifies, limit arguments below one throw, and unloading reports false while
 * not initialised.
 */
package com.robot.fillcode;

import java.util.concurrent.Executors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StartTest {

    @BeforeAll
    static void init() throws Exception {
        PrintTestSupport.init();
    }

    @Test
    void initPrintIsRefusedAndKeepsTheDefaultPageRange() {
        assertFalse(PrintTestSupport.initResult);
        assertTrue(PrintTestSupport.initLog.contains("initPrint error:[403:accessKey ak not authorised]"), PrintTestSupport.initLog);
        assertTrue(FillCodeGenerator.verify());
        // The default range runs from 0 to 288500042883 inclusive; one past the top and -1 both
        // fail.
        assertTrue(FillCodeGenerator.verifyPage(0));
        assertTrue(FillCodeGenerator.verifyPage(288500042883L));
        assertFalse(FillCodeGenerator.verifyPage(288500042884L));
        assertFalse(FillCodeGenerator.verifyPage(-1));
    }

    @Test
    void limitsBelowOneThrow() {
        // The fourth and fifth arguments must each be at least 1; a 0 in either throws.
        assertThrows(RuntimeException.class, () -> RobotPrint.initPrint("ak", "sk", Executors.newSingleThreadExecutor(), 0, 1));
        assertThrows(RuntimeException.class, () -> RobotPrint.initPrint("ak", "sk", Executors.newSingleThreadExecutor(), 1, 0));
    }

    @Test
    void unloadPrintIsFalseWhileNotInitialised() {
        // False because the refused initPrint left the library uninitialised.
        assertFalse(RobotPrint.unloadPrint());
    }
}
