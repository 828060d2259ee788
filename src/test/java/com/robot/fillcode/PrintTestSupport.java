package com.robot.fillcode;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.Matrix;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.robot.fillcode.util.JnaUtil;
import licence.LicenceStub;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts the library once per test JVM the way a caller does: the licence stand-in refuses, so the
 * tests begin behind the check with JnaUtil.unZipBgImg. Also writes test PDFs and reads back where
 * images were laid.
 */
final class PrintTestSupport {
    /** Points per pixel of a 600-dpi code image. */
    static final float PT = 72f / 600;
    static String licenceUrl;
    static boolean initResult;
    static String initLog;
    static String dir;
    /** How many of the next executions the library's executor refuses, as a full pool does. */
    static final AtomicInteger rejections = new AtomicInteger();

    static synchronized void init() throws Exception {
        if (dir != null) return;
        licenceUrl = "http://127.0.0.1:" + LicenceStub.start(0).getAddress().getPort() + "/device/api/auth/limit/info";
        System.setProperty("robot.fillcode.auth.url", licenceUrl);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            ExecutorService pool = Executors.newFixedThreadPool(4);
            initResult = RobotPrint.initPrint("ak", "sk", task -> {
                if (rejections.getAndUpdate(n -> Math.max(0, n - 1)) > 0) throw new RejectedExecutionException();
                pool.execute(task);
            }, 4, 1);
        } finally {
            System.setErr(err);
        }
        initLog = log.toString();
        err.print(initLog);
        dir = Files.createTempDirectory("fillcode").toString() + "/";
        JnaUtil.unZipBgImg(dir);
        RobotPrint.setFutrueTimeout(60);
    }

    /** A PDF of the given pages, each with a line of text. */
    static String pdf(String name, Rectangle size, int pages) throws Exception {
        String path = dir + name + ".pdf";
        Document document = new Document(size);
        PdfWriter.getInstance(document, new FileOutputStream(path));
        document.open();
        for (int i = 1; i <= pages; i++) {
            if (i > 1) document.newPage();
            document.add(new Paragraph("page " + i));
        }
        document.close();
        return path;
    }

    /** Per page, the lower-left corner and width (in points) of each image laid on it. */
    static List<List<float[]>> images(String pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf);
        List<List<float[]>> pages = new ArrayList<>();
        for (int i = 1; i <= reader.getNumberOfPages(); i++) {
            List<float[]> found = new ArrayList<>();
            new PdfReaderContentParser(reader).processContent(i, new RenderListener() {
                public void renderImage(ImageRenderInfo info) {
                    Matrix m = info.getImageCTM();
                    found.add(new float[]{m.get(Matrix.I31), m.get(Matrix.I32), m.get(Matrix.I11)});
                }
                public void beginTextBlock() {}
                public void renderText(TextRenderInfo info) {}
                public void endTextBlock() {}
            });
            pages.add(found);
        }
        reader.close();
        return pages;
    }
}
