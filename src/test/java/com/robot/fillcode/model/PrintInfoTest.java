package com.robot.fillcode.model;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PrintInfoTest {

    /**
     * An unset index compares as equal, while index 2 sorts before index 3.
     */
    @Test
    void anUnsetIndexComparesAsEqual() {
        PrintInfo second = PrintInfo.builder().index(2).build();
        assertEquals(0, second.compareTo(new PrintInfo()));
        assertTrue(second.compareTo(PrintInfo.builder().index(3).build()) < 0);
    }
}
