/*
 * Tests dot-pen printing, which lays code images over the pages of a PDF, by reading back each
 * image's lower-left x, y and width with PrintTestSupport.images; PT turns 600-dpi pixels into
 * points. Covers one code per page, landscape A3 sheets that carry two codes, the offset string
 * with a caller-supplied cache, custom positions, an image-only call, input mistakes and direct
 * printing. a4 is a two-page A4 PDF made once for all tests.
 */
package com.robot.fillcode;

import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.robot.fillcode.cache.ICacheCodeService;
import com.robot.fillcode.enums.RbtDotMatrixType;
import com.robot.fillcode.model.CodePosinfo;
import com.robot.fillcode.model.info.PrintInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.robot.fillcode.PrintTestSupport.PT;
import static com.robot.fillcode.PrintTestSupport.dir;
import static com.robot.fillcode.PrintTestSupport.images;
import static com.robot.fillcode.PrintTestSupport.pdf;
import static org.junit.jupiter.api.Assertions.*;

class DianZhenPenPrintTest {
    private static String a4;

    @BeforeAll
    static void init() throws Exception {
        PrintTestSupport.init();
        a4 = pdf("a4", PageSize.A4, 2);
    }

    @Test
    void laysOneCodeOverEachPage() throws Exception {
        // Page codes go one per page in list order: code 1 on page 1, code 2 on page 2.
        assertTrue(RobotPrint.dianZhenPenPrint(a4, dir + "out/", "book", List.of(1L, 2L)));
        List<List<float[]>> pages = images(dir + "out/book.pdf");
        assertEquals(2, pages.size());
        for (List<float[]> page : pages) {
            assertEquals(1, page.size());
            // x is 5 px, i.e. 5 × 0.12 = 0.6 pt, and width 4950 px, i.e. 594 pt.
            assertEquals(5 * PT, page.get(0)[0], 0.01);
            assertEquals(4950 * PT, page.get(0)[2], 0.01);
        }
        // No intermediate TIF named book_0_0 is left in the output folder.
        assertFalse(new File(dir + "out/book_0_0.tif").exists());
    }

    @Test
    void a3SheetCarriesTwoCodesTheSecondShiftedRight() throws Exception {
        // Swapping A3's width and height gives a landscape sheet; its single page takes both
        // codes.
        String a3 = pdf("a3", new Rectangle(PageSize.A3.getHeight(), PageSize.A3.getWidth()), 1);
        FileCache cache = new FileCache();
        // The second sheet is laid from the cache, which keeps the codes' own positions.
        for (String name : List.of("a3", "a3cached")) {
            assertTrue(RobotPrint.dianZhenPenPrint(RbtDotMatrixType.OID3S, a3, dir + "out/", name, List.of(1L, 2L), null, cache));
            List<float[]> sheet = images(dir + "out/" + name + ".pdf").get(0);
            assertEquals(2, sheet.size());
            assertEquals(5 * PT, sheet.get(0)[0], 0.01);
            // The second code starts at 4960 px, 5 px past the first code's right edge at 5 + 4950
            // px.
            assertEquals((5 + 4955) * PT, sheet.get(1)[0], 0.01);
        }
        // One entry per page code at offset 0,0, so two after both passes.
        assertEquals(2, cache.store.size());
    }

    /** A cache as a caller hands it in: keeps a copy of each image by page code and offset. */
    static class FileCache implements ICacheCodeService {
        final Map<String, PrintInfo> store = new HashMap<>();
        final List<String> lookups = new ArrayList<>();

        /**
         * A miss returns null.
         */
        public PrintInfo getPrintInfo(RbtDotMatrixType type, Integer index, int offsetX, int offsetY) {
            lookups.add(index + "," + offsetX + "," + offsetY);
            return store.get(index + "," + offsetX + "," + offsetY);
        }

        public void setPrintInfo(RbtDotMatrixType type, PrintInfo message, int offsetX, int offsetY) {
            try {
                // REPLACE_EXISTING is needed because createTempFile has already created the empty
                // target; without it Files.copy fails with FileAlreadyExistsException.
                Path copy = Files.copy(Path.of(message.getOutFile()), Files.createTempFile(Path.of(dir), "cache", ".tif"), StandardCopyOption.REPLACE_EXISTING);
                store.put(message.getPageCode() + "," + offsetX + "," + offsetY,
                        PrintInfo.builder().codePosinfo(message.getCodePosinfo()).cacheFile(copy.toString()).build());
            } catch (Exception e) {
                // Wrapped because the interface methods declare no checked exceptions.
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    void offsetMovesTheCodeStartAndTheCacheServesRepeats() throws Exception {
        String one = pdf("one", PageSize.A4, 1);
        FileCache cache = new FileCache();
        // The offset string "12,-5" shifts the code start by x 12 and y -5.
        assertTrue(RobotPrint.dianZhenPenPrint(RbtDotMatrixType.OID3S, one, dir + "out/", "c1", List.of(100L), "12,-5", cache));
        PrintInfo stored = cache.store.get("100,12,-5");
        assertEquals(12, stored.getCodePosinfo().getCode_start_x());
        // code_start_x equals the x offset, while code_start_y is the y offset plus 234.
        assertEquals(-5 + 234, stored.getCodePosinfo().getCode_start_y());

        assertTrue(RobotPrint.dianZhenPenPrint(RbtDotMatrixType.OID3S, one, dir + "out/", "c2", List.of(100L), "12,-5", cache));
        // The repeat run hits the cache, so nothing new is stored, the cached copy is still in
        // place and the page still gets its image.
        assertEquals(1, cache.store.size());
        assertTrue(new File(stored.getCacheFile()).exists());
        assertEquals(1, images(dir + "out/c2.pdf").get(0).size());

        // An unreadable x in "x,5" drops the whole offset to 0,0, as the third lookup key shows,
        // even though 5 was a valid number.
        assertTrue(RobotPrint.dianZhenPenPrint(RbtDotMatrixType.OID3S, one, dir + "out/", "c3", List.of(100L), "x,5", cache));
        assertEquals(List.of("100,12,-5", "100,12,-5", "100,0,0"), cache.lookups);
        assertEquals(2, cache.store.size());
    }

    @Test
    void checkedMistakes() throws Exception {
        // Each mistake gives false rather than an exception: an empty code list, a missing PDF, a
        // code past 288500042883, an empty position map, and direct printing of a missing file, of
        // a code out of range or into a folder that can't be made.
        assertFalse(RobotPrint.dianZhenPenPrint(a4, dir + "out/", "bad", List.of()));
        assertFalse(RobotPrint.dianZhenPenPrint(dir + "missing.pdf", dir + "out/", "bad", List.of(1L)));
        assertFalse(RobotPrint.dianZhenPenPrint(a4, dir + "out/", "bad", List.of(1L, 288500042884L)));
        assertFalse(RobotPrint.dianZhenPenPrint(RbtDotMatrixType.OID3S, a4, dir + "out/", "bad", Map.of()));
        assertFalse(RobotPrint.dianZhenPenDirectPrint(RbtDotMatrixType.OID3S, dir + "missing.pdf", dir + "out/", "bad", 1L, null));
        assertFalse(RobotPrint.dianZhenPenDirectPrint(RbtDotMatrixType.OID3S, a4, dir + "out/", "bad", 288500042883L, null));
        // A folder below a plain file can't be made, so every try to write the PDF fails.
        Path blocked = Files.writeString(Path.of(dir, "blocked"), "");
        assertFalse(RobotPrint.dianZhenPenDirectPrint(RbtDotMatrixType.OID3S, a4, blocked + "/sub/", "bad", 1L, null));
    }

    @Test
    void laysCodesAtCustomPositions() throws Exception {
        // Arguments three to six are left, top, width and height in 600-dpi pixels.
        CodePosinfo box = new CodePosinfo(0, 0, 600, 1200, 300, 200);
        assertTrue(RobotPrint.dianZhenPenPrint(RbtDotMatrixType.OID4_12, a4, dir + "out/", "pos", Map.of(1, List.of(box), 2, List.of(box))));
        for (List<float[]> page : images(dir + "out/pos.pdf")) {
            assertEquals(1, page.size());
            assertEquals(72, page.get(0)[0], 0.01);
            // PDF y counts from the bottom, so the lower edge lands at page height minus (1200 +
            // 200) px × PT.
            assertEquals(PageSize.A4.getHeight() - 1400 * PT, page.get(0)[1], 0.01);
            // 300 px wide is 36 pt, and the left edge of 600 px is 72 pt.
            assertEquals(36, page.get(0)[2], 0.01);
        }
        // With true the TIF for page 4, position 0, exists as soon as the call returns.
        RobotPrint.dianZhenPenPrintImage(RbtDotMatrixType.OID4_16, dir + "img/", "pos", Map.of(4, List.of(box)), true);
        assertTrue(new File(dir + "img/pos_4_0.tif").exists());
    }

    @Test
    void directPrintLeavesTheRendererOutput() throws Exception {
        // The "3,4" offset is passed too; d.pdf holds the renderer's own output, whose width is
        // the 4950-px code image rather than an A4 page.
        assertTrue(RobotPrint.dianZhenPenDirectPrint(RbtDotMatrixType.OID3S, a4, dir + "direct/", "d", 1L, "3,4"));
        assertEquals(4950, Image.getInstance(dir + "direct/d.pdf").getWidth(), 0.01);
    }
}
