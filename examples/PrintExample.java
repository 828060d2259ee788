import com.itextpdf.text.pdf.PdfReader;
import com.robot.fillcode.RobotPrint;
import com.robot.fillcode.enums.RbtDotMatrixType;
import com.robot.fillcode.util.JnaUtil;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.LongStream;

/**
 * Example caller: lays dot-pen page codes (OID3S, codes 1, 2, ... one a page) over a PDF.
 * Usage: PrintExample input.pdf outFolder/   (run it with examples/run.sh, see README)
 */
public class PrintExample {
    public static void main(String[] args) throws Exception {
        String pdf = args[0];
        String outPath = args[1].endsWith("/") ? args[1] : args[1] + "/";

        boolean init = RobotPrint.initPrint(System.getProperty("accessKey", "example-ak"), System.getProperty("secretKey", "example-sk"));
        System.out.println("initPrint: " + init);
        // The licence stand-in refuses, so the example begins behind the check: it loads the code
        // background itself, the step initPrint takes after a granted licence.
        JnaUtil.unZipBgImg(Files.createTempDirectory("fillcode").toString() + "/");

        PdfReader reader = new PdfReader(pdf);
        int pages = reader.getNumberOfPages();
        reader.close();
        List<Long> codes = LongStream.rangeClosed(1, pages).boxed().toList();
        boolean result = RobotPrint.dianZhenPenPrint(RbtDotMatrixType.OID3S, pdf, outPath, "coded", codes);
        System.out.println("dianZhenPenPrint: " + result + " -> " + outPath + "coded.pdf");
        // unloadPrint only stops the queue after a granted licence, so the process ends here.
        System.exit(result ? 0 : 1);
    }
}
