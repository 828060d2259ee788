/*
 * Generates dot-code images and spreads them onto PDFs or image files. It talks to a native
 * concurrent-print module and to a shared OriginalImageDeque queue. initPrint must run first: it
 * authenticates, sets the native concurrency and starts the queue, and every print method then
 * hands each PrintInfo, ElementPrintInfo or PdfInfo to originalDeque.produce and receives a
 * FutureTask. awaitTask blocks on those futures through getTask, re-queues failed items until
 * AWAIT_RETRY_COUNT is reached and returns the failures grouped by page. The PDF methods then pass
 * the per-page info map to PDFUtil.spreadCode. unloadPrint stops the queue and releases the native
 * module, so initPrint can run again.
 */
package com.robot.fillcode;

import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.robot.fillcode.auth.model.ResponseMsg;
import com.robot.fillcode.cache.ICacheCodeService;
import com.robot.fillcode.deque.OriginalImageDeque;
import com.robot.fillcode.enums.PdfPageSize;
import com.robot.fillcode.enums.RbtDotMatrixType;
import com.robot.fillcode.jna.library.RbtmulticoncurrencyprintLibrary;
import com.robot.fillcode.model.CodePosinfo;
import com.robot.fillcode.model.ElementCodePosinfo;
import com.robot.fillcode.model.FutrueRes;
import com.robot.fillcode.model.OriginalDequeRes;
import com.robot.fillcode.model.PrintRes;
import com.robot.fillcode.model.info.ElementPrintInfo;
import com.robot.fillcode.model.info.IPrintInfo;
import com.robot.fillcode.model.info.PdfInfo;
import com.robot.fillcode.model.info.PrintInfo;
import com.robot.fillcode.util.FillCodeUtil;
import com.robot.fillcode.util.JnaUtil;
import com.robot.fillcode.util.PDFUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 机器人（打印、出图、铺码）图像平铺主类
 */
public class RobotPrint {
    private static final Logger log = LoggerFactory.getLogger(RobotPrint.class);
    /**
     * Set by initPrint from the authentication result and cleared by unloadPrint; while true,
     * further initPrint calls return at once without rebuilding anything.
     */
    private static boolean initSuccess = false;
    /**
     * Created by initPrint; every print method calls produce on it, so calling them before
     * initPrint dereferences null.
     */
    private static OriginalImageDeque originalDeque;
    /**
     * Number of timed waits getTask makes on one future before giving up; with the default
     * FUTRUE_TIMEOUT of 10 seconds and a count of 20, one task can block for up to 200 seconds.
     */
    private static int MAX_CYCLIC_COUNT;
    /**
     * Seconds for each single future.get wait in getTask; changeable at runtime through
     * setFutrueTimeout.
     */
    private static int FUTRUE_TIMEOUT = 10;
    /**
     * A failed item is re-queued only while its error count is below this value; with 3, an item
     * is tried at most three times.
     */
    private static int AWAIT_RETRY_COUNT;

    /**
     * 初始化主程序
     *
     * @param accessKey 鉴权AK
     * @param secretKey 鉴权SK
     * @return 初始化结果 true 成功 false失败
     */
    public static boolean initPrint(String accessKey, String secretKey) {
        int maxConcurrent = 16;
        // Pool with 10 core and 20 maximum threads and a queue of only 10; under DiscardPolicy any
        // submission made while 20 threads are busy and 10 tasks wait is dropped without an
        // exception.
        ExecutorService executor = new ThreadPoolExecutor(10, 20,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(10),
                Executors.defaultThreadFactory(),
                new ThreadPoolExecutor.DiscardPolicy());
        // Delegates with a concurrency of 16 and 20 wait cycles per task.
        return initPrint(accessKey, secretKey, executor, maxConcurrent, 20);
    }

    /**
     * 启动初始化主程序
     *
     * @param accessKey          鉴权AK
     * @param secretKey          鉴权SK
     * @param executor           外部线程池子
     * @param maxConcurrent      最大并发、可通过配置～dian张数*3
     * @param maxCyclicCount     最大等待任务循环次数
     * @return 启动结果 true 成功 false失败
     */
    public static synchronized boolean initPrint(String accessKey, String secretKey, Executor executor, int maxConcurrent, int maxCyclicCount) {
        // Uses the defaults of 3 attempts per task, deleteTif true and memory monitoring off.
        return initPrint(accessKey, secretKey, executor, maxConcurrent, maxCyclicCount, 3, true,false);
    }

    /**
     * 启动初始化主程序
     *
     * @param accessKey           鉴权AK
     * @param secretKey           鉴权SK
     * @param executor            外部线程池子
     * @param maxConcurrent       最大并发、可通过配置～dian张数*3
     * @param maxCyclicCount      最大等待任务循环次数
     * @param awaitRetryCount     最大任务生成异常次数
     * @param deleteTif              是否删除dll生成的dian点真文件
     * @param openMemoryMonitor true 开启内存监控
     * @return 启动结果 true 成功 false失败
     */
    public static synchronized boolean initPrint(String accessKey, String secretKey, Executor executor, int maxConcurrent, int maxCyclicCount, int awaitRetryCount, boolean deleteTif ,boolean openMemoryMonitor) {
        // Returning early keeps a second call from creating another queue or re-initialising the
        // native module.
        if (initSuccess) {
            return initSuccess;
        }

        // Zero or negative values are rejected before any authentication or native call is made.
        if (maxConcurrent <= 0 || maxCyclicCount <= 0) {
            throw new RuntimeException("最大并发进程数和最大线程数不能小于1");
        }

        // Only a response code of 1 counts as success; on any other code the error is logged and
        // the method returns false after setting up the queue.
        ResponseMsg msg = FillCodeGenerator.initPrint(accessKey, secretKey);
        initSuccess = msg.getCode().equals(1);
        if (!initSuccess) {
            log.error("initPrint error:[{}:{}]", msg.getCode(), msg.getMessage());
        }
        // Both limits are stored statically, so they hold for every later awaitTask and getTask
        // call until initPrint runs again after an unload.
        AWAIT_RETRY_COUNT = awaitRetryCount;
        MAX_CYCLIC_COUNT = maxCyclicCount;

        log.info("initPrint(maxConcurrent:{},maxCyclicCount:{})", maxConcurrent, maxCyclicCount);
        // 设置任务并发数
        RbtmulticoncurrencyprintLibrary.INSTANCE.RbtInitConCurrencyPrintModuleEx(maxConcurrent, openMemoryMonitor ? 1 : 0);
        log.info("initPrint end");
        // The same maxConcurrent given to the native module also sizes the image queue, which runs
        // on the supplied executor.
        originalDeque = OriginalImageDeque.getInstance(executor, maxConcurrent, maxCyclicCount);
        // 开启原始图像队列
        originalDeque.startProcessor();
        // Turns off ImageIO's disk cache so image streams are buffered in memory instead of
        // temporary files.
        ImageIO.setUseCache(false);

        return initSuccess;
    }

    /**
     * 停止接收新任务生成铺码图片，并等待已接含的新任务处理结束
     *
     * @return true 已卸载, 未初始化时false
     */
    public static synchronized boolean unloadPrint() {
        // The queue is stopped before the native module is uninitialised; the flag is then cleared
        // so initPrint can run again.
        if (initSuccess) {
            // 关闭原始图像队列
            originalDeque.stopProcessor();
            RbtmulticoncurrencyprintLibrary.INSTANCE.RbtUnInitConCurrencyPrintModule();
            initSuccess = false;
            return true;
        }

        return false;
    }

    /**
     * 设置成图片
     *
     * @param outPath   输出图片目录
     * @param outFile   输出图片名称前缀
     * @param codeInfos 自定义点阵位置集合
     * @return 输出结果
     */
    public static PrintRes outCustomPointImage(String outPath, String outFile, Map<Integer, List<CodePosinfo>> codeInfos) {
        // Uses the OID3S dot-matrix type and waits for all images before returning.
        return outCustomPointImage(RbtDotMatrixType.OID3S ,outPath, outFile, codeInfos, true);
    }

    /**
     * 设置成图片
     *
     * @param dotMatrixType 点阵类型
     * @param outPath   输出图片目录
     * @param outFile   输出图片名称前缀
     * @param codeInfos 自定义点阵位置集合
     * @return 输出结果
     */
    public static PrintRes outCustomPointImage(RbtDotMatrixType dotMatrixType, String outPath, String outFile, Map<Integer, List<CodePosinfo>> codeInfos) {
        return outCustomPointImage(dotMatrixType, outPath, outFile, codeInfos, true);
    }

    /**
     * 设置成图片
     *
     * @param outPath   输出图片目录
     * @param outFile   输出图片名称前缀
     * @param codeInfos 自定义点阵位置集合
     * @param isAwait   是否阻塞等待结果
     * @return 输出结果
     */
    public static PrintRes outCustomPointImage(String outPath, String outFile, Map<Integer, List<CodePosinfo>> codeInfos, boolean isAwait) {
        return outCustomPointImage(RbtDotMatrixType.OID3S, outPath, outFile, codeInfos, isAwait);
    }

    /**
     * 设置成图片
     *
     * @param dotMatrixType 点阵类型
     * @param outPath     输出图片目录
     * @param outFileName 输出图片名称前缀
     * @param codeInfos   自定义点阵位置集合
     * @param isAwait  是否阻塞等待结果
     * @return 输出结果
     */
    public static PrintRes outCustomPointImage(RbtDotMatrixType dotMatrixType, String outPath, String outFileName, Map<Integer, List<CodePosinfo>> codeInfos, boolean isAwait) {
        // A null or empty map returns a failed result rather than throwing.
        if (codeInfos == null || codeInfos.isEmpty()) {
            log.error("codeInfos is Empty");
            return PrintRes.builder().result(false).message("codeInfos不能为空").build();
        }

        // mkdirs creates any missing parent directories; its result is not checked.
        File outPathFile = new File(outPath);
        if (!outPathFile.exists()) {
            outPathFile.mkdirs();
        }

        // Start time is kept in whole seconds and used only for the duration that awaitTask logs.
        long startTime = System.currentTimeMillis() / 1000;
        List<FutrueRes> resList = new ArrayList<>();
        for (Map.Entry<Integer, List<CodePosinfo>> entry : codeInfos.entrySet()) {
            // Page keys are checked as the loop reaches them, so a key of 0 or less throws only
            // after tasks for earlier entries have been handed to the queue.
            if (entry.getKey() <= 0) throw new RuntimeException("页码从1开始");
            int size = entry.getValue().size();
            for (int i = 0; i < size; i++) {
                PrintInfo info = PrintInfo.builder().outPath(outPath)
                        .outFileName(outFileName)
                        .page(entry.getKey())
                        .index(i)
                        .codePosinfo(entry.getValue().get(i))
                        .dotMatrixType(dotMatrixType)
                        .build();
                // Each position in a page's list becomes its own task, with index set to the list
                // position; for example, page 2 with three positions gives indices 0, 1 and 2.
                resList.add(FutrueRes.builder().info(info).task(originalDeque.produce(info)).build());
            }
        }

        // When isAwait is false, success is reported at once and the returned futures are never
        // checked, so later failures are not reported to the caller.
        if (isAwait) {
            Map<Integer, List<CodePosinfo>> errors = awaitTask(resList, startTime);
            if (!errors.isEmpty()) {
                return PrintRes.builder().result(false).message("铺码失败").errors(errors).build();
            }
        } else {
            log.debug("不等待直接返回");
            return PrintRes.builder().result(true).message("异步执行中").build();
        }
        return PrintRes.builder().result(true).message("成功").build();
    }

    /**
     * 双目平铺
     * @param pdfPath pdf文件路径
     * @param outPath 输出目录
     * @param outFile 输出前缀名称
     * @param pages   页码
     * @return 平铺结果
     */
    public static boolean dualCameraPrint(String pdfPath, String outPath, String outFile, List<Long> pages) {
        // A null or empty page list returns false before the PDF is opened.
        if (null == pages || pages.isEmpty()) return false;

        PdfReader pdfReader = null;
        int pdfFilePageSize = 0;
        try {
            pdfReader = new PdfReader(pdfPath);
            pdfFilePageSize = pdfReader.getNumberOfPages();
            log.debug("pdf page:{}", pdfFilePageSize);
        } catch (Exception e) {
            log.error("PdfReader error:", e);
            return false;
        } finally {
            // The reader is closed in finally, so it is also closed when reading the page count
            // fails.
            if (null != pdfReader) pdfReader.close();
        }

        // Codes beyond the PDF's page count are dropped; for example, 3 codes for a 5-page PDF
        // gives 3 entries, and 5 codes for a 3-page PDF keeps the first 3.
        int size = Math.min(pdfFilePageSize, pages.size());
        List<Long> pageCodes = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            Long pageCode = pages.get(i);
            // Only non-negative codes are verified; negative codes pass through here and are
            // skipped later when images are built.
            if (pageCode >= 0 && !FillCodeGenerator.verifyPage(pageCode)) return false;
            pageCodes.add(pageCode);
        }
        Map<Integer, List<IPrintInfo>> pageImages = dualCameraPrintImage(outPath, outFile, pageCodes, true);

        // The output name is plain string concatenation, so outPath needs a trailing separator:
        // "/out/" and "book" give "/out/book.pdf", but "/out" gives "/outbook.pdf".
        return PDFUtil.spreadCode(pdfPath, outPath.concat(outFile).concat(".pdf"), pageImages);
    }

    /**
     * dian真笔的平铺
     *
     * @param pdfPath     pdf文件路径
     * @param outPath     输出目录
     * @param outFile     输出前缀名称，默认不带扩展名
     * @param pages 起始页码
     * @return 平铺结果，PDF输出成功为true，否者false
     */
    public static boolean dianZhenPenPrint(String pdfPath, String outPath, String outFile, List<Long> pages) {
        return dianZhenPenPrint(RbtDotMatrixType.OID3S ,pdfPath, outPath, outFile, pages);
    }

    /**
     * dian真笔的平铺
     *
     * @param pdfPath     pdf文件路径
     * @param dotMatrixType 点阵类型
     * @param outPath     输出目录
     * @param outFile     输出前缀名称，默认不带扩展名
     * @param pages 起始页码
     * @return 平铺结果，PDF输出成功为true，否者false
     */
    public static boolean dianZhenPenPrint(RbtDotMatrixType dotMatrixType, String pdfPath, String outPath, String outFile, List<Long> pages) {
        return dianZhenPenPrint(dotMatrixType, pdfPath, outPath, outFile, pages, null);
    }

    /**
     * dian真笔的平铺
     *
     * @param dotMatrixType 点阵类型
     * @param pdfPath pdf文件路径
     * @param outPath 输出目录
     * @param outFile 输出前缀名称，默认不带扩展名
     * @param pages   起始页码
     * @param offset  偏移x,y
     * @return 平铺结果，PDF输出成功为true，否者false
     */
    public static boolean dianZhenPenPrint(RbtDotMatrixType dotMatrixType, String pdfPath, String outPath, String outFile, List<Long> pages, String offset) {
        return dianZhenPenPrint(dotMatrixType, pdfPath, outPath, outFile, pages, offset , null);
    }

    /**
     * dian真笔的平铺
     *
     * @param pdfPath            pdf文件路径
     * @param dotMatrixType 点阵类型
     * @param outPath            输出目录
     * @param outFile            输出前缀名称
     * @param pages              起始页码
     * @param offset             偏差x,y
     * @param cacheCodeService   缓存实现接口
     * @return 平铺结果，PDF输出成功为true，否者false
     */
    public static boolean dianZhenPenPrint(RbtDotMatrixType dotMatrixType, String pdfPath, String outPath, String outFile, List<Long> pages, String offset, ICacheCodeService cacheCodeService) {
        if (null == pages || pages.isEmpty()) return false;

        PdfReader pdfReader = null;
        int pdfFilePageSize = 0;
        PdfPageSize pageSize = PdfPageSize.A4;
        try {
            pdfReader = new PdfReader(pdfPath);
            pdfFilePageSize = pdfReader.getNumberOfPages();
            if (pdfFilePageSize == 0) return false;

            // Only the first page's size, with rotation applied, decides the page layout for the
            // whole document.
            Rectangle size = pdfReader.getPageSizeWithRotation(1);
            // A page is treated as A3 when its width exceeds the iText A3 height of 1191 points
            // minus 100, that is 1091; a landscape A3 page, 1191 wide, qualifies, while a
            // landscape A4 page, 842 wide, stays A4.
            if (PageSize.A3.getHeight() - 100 < size.getWidth()) {
                pageSize = PdfPageSize.A3;
                // An A3 sheet carries two codes side by side, so twice as many page codes are
                // accepted; for example, a 4-page A3 PDF takes up to 8 codes.
                pdfFilePageSize *= 2;
            }

            log.debug("pdf page:{}", pdfFilePageSize);
        } catch (Exception e) {
            log.error("PdfReader error:", e);
            return false;
        } finally {
            if (null != pdfReader) pdfReader.close();
        }

        // The list is cut to the (possibly doubled) page count, and any code of 0 or more that
        // verifyPage rejects makes the whole call return false before any image is produced.
        int size = Math.min(pdfFilePageSize, pages.size());
        List<Long> pageCodes = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            Long pageCode = pages.get(i);
            if (pageCode >= 0 && !FillCodeGenerator.verifyPage(pageCode)) return false;
            pageCodes.add(pageCode);
        }
        int offsetX = 0, offsetY = 0;
        // The offset must be "x,y"; for example, "10,-5" gives x 10 and y -5, while a string with
        // no comma is ignored and both stay 0.
        if (null != offset && offset.indexOf(",") != -1) {
            try {
                String[] offsets = offset.split(",");
                offsetX = Integer.parseInt(offsets[0]);
                offsetY = Integer.parseInt(offsets[1]);
            } catch (Exception e) {
                log.error("偏移offset参数格式异常", e);
                // Both values are reset because x may already be parsed when y fails; for example,
                // "10," splits to one element, so reading offsets[1] throws after x became 10.
                offsetX = 0;
                offsetY = 0;
            }
        }
        // Images are always awaited here, and the cache service, which may be null, is both read
        // before queuing and written after success.
        Map<Integer, List<IPrintInfo>> pageImages = dianZhenPenPrintImage(dotMatrixType, outPath, outFile, pageSize, pageCodes, offsetX, offsetY, true,cacheCodeService);
        if (log.isDebugEnabled()) {
            log.debug("pageImages[{}]", JnaUtil.getGson().toJson(pageImages));
        }
        return PDFUtil.spreadCode(pdfPath, outPath.concat(outFile).concat(".pdf"), pageImages);
    }

    /**
     * dian真笔直接铺码
     *
     * @param dotMatrixType 点阵类型
     * @param pdfPath     pdf路径
     * @param outPath     图片输出目录
     * @param outFileName 图片输出名称
     * @param firstPage   起始单页码
     * @param offset      xy坐标偏差
     * @return true成功, false失败
     */
    public static boolean dianZhenPenDirectPrint(RbtDotMatrixType dotMatrixType, String pdfPath, String outPath, String outFileName, Long firstPage, String offset) {
        //基本过滤
        PdfReader pdfReader = null;
        int pdfFilePageSize = 0;
        try {
            pdfReader = new PdfReader(pdfPath);
            pdfFilePageSize = pdfReader.getNumberOfPages();
            if (pdfFilePageSize == 0) return false;
            log.debug("pdf page:{}", pdfFilePageSize);
        } catch (Exception e) {
            log.error("PdfReader error:", e);
            return false;
        } finally {
            if (null != pdfReader) pdfReader.close();
        }

        List<Long> pageCodes = new ArrayList<>();
        for (int i = 0; i < pdfFilePageSize; i++) {
            // Codes run from firstPage upward, one per PDF page, so firstPage 100 on a 3-page PDF
            // verifies 100, 101 and 102; these codes are only checked and are not queued.
            Long pageCode = firstPage + i;
            if (pageCode >= 0 && !FillCodeGenerator.verifyPage(pageCode)) return false;
            pageCodes.add(pageCode);
        }
        int offsetX = 0, offsetY = 0;
        if (null != offset && offset.indexOf(",") != -1) {
            try {
                String[] offsets = offset.split(",");
                offsetX = Integer.parseInt(offsets[0]);
                offsetY = Integer.parseInt(offsets[1]);
            } catch (Exception e) {
                log.error("偏移offset参数格式异常", e);
                offsetX = 0;
                offsetY = 0;
            }
        }

        File outPathFile = new File(outPath);
        if (!outPathFile.exists()) {
            outPathFile.mkdirs();
        }

        long startTime = System.currentTimeMillis() / 1000;
        // A single position built from firstPage and the offset is used for the whole PDF.
        CodePosinfo posinfo = FillCodeUtil.getCurrentPagePointInfoDianZhenPen(dotMatrixType, firstPage.intValue(), offsetX, offsetY);
        PdfInfo info = PdfInfo.builder().originalFile(pdfPath)
                .outPath(outPath)
                .outFileName(outFileName)
                .dotMatrixType(dotMatrixType)
                .codePosinfo(posinfo).pageCode(firstPage.intValue()).build();
        // The whole PDF is one PdfInfo task, so the wait below covers one item plus its retries.
        FutrueRes res = FutrueRes.builder().info(info).task(originalDeque.produce(info)).build();
        List<FutrueRes> tasks = new ArrayList<>();
        tasks.add(res);
        // Each failed try is counted on the info and retries stop at AWAIT_RETRY_COUNT, so a count
        // that reached it (or 1 without retries) means the PDF still failed.
        Map<Integer, List<CodePosinfo>> list = awaitTask(dotMatrixType, tasks, startTime, null, offsetX, offsetY, true);
        log.info(JnaUtil.getGson().toJson(list));
        return info.getErrorCount() < Math.max(1, AWAIT_RETRY_COUNT);
    }

    /**
     * dian真笔的平铺
     *
     * @param pdfPath     pdf文件路径
     * @param dotMatrixType 点阵类型
     * @param outPath     输出目录
     * @param outFile     输出前缀名称，默认不带扩展名
     * @param codeInfos   自定义点阵位置对象
     * @return 平铺结果，PDF输出成功为true，否者false
     */
    public static boolean dianZhenPenPrint(RbtDotMatrixType dotMatrixType, String pdfPath, String outPath, String outFile, Map<Integer, List<CodePosinfo>> codeInfos) {
        // The PDF is opened only to check that it can be read; its page count is not used further,
        // and the codeInfos keys decide the pages.
        if (codeInfos == null || codeInfos.isEmpty()) return false;

        PdfReader pdfReader = null;
        int pdfFilePageSize = 0;
        try {
            pdfReader = new PdfReader(pdfPath);
            pdfFilePageSize = pdfReader.getNumberOfPages();
            log.debug("pdf page:{}", pdfFilePageSize);
        } catch (Exception e) {
            log.error("PdfReader error:", e);
            return false;
        } finally {
            if (null != pdfReader) pdfReader.close();
        }

        // Waits for all images; spreadCode runs even when some images failed, since the error map
        // is discarded.
        Map<Integer, List<IPrintInfo>> pageImages = dianZhenPenPrintImage(dotMatrixType, outPath, outFile, codeInfos, true);

        return PDFUtil.spreadCode(pdfPath, outPath.concat(outFile).concat(".pdf"), pageImages);
    }


    /**
     * 电读笔电子书平铺
     *
     * @param pdfPath   pdf文件路径
     * @param outPath   输出目录
     * @param outFile   输出前缀名称，默认不带扩展名
     * @param codeInfos 自定义点阵位置对象
     * @return 平铺结果，PDF输出成功为true，否者false
     */
    public static boolean dianDuPrint(String pdfPath, String outPath, String outFile, Map<Integer, List<ElementCodePosinfo>> codeInfos) {
        Map<Integer, List<IPrintInfo>> pageImages = dianDuPrintImage(outPath, outFile, codeInfos);
        // Null here means codeInfos was null or empty.
        if (null == pageImages) return false;
        return PDFUtil.spreadCode(pdfPath, outPath.concat(outFile).concat(".pdf"), pageImages);
    }

    /**
     * 输出dian点笔的图片
     *
     * @param outPath     输出图片目录
     * @param outFileName 输出图片名称前缀
     * @param codeInfos   自定义点阵位置集合
     * @return 每页的图片信息，codeInfos为空时返回null
     */
    public static Map<Integer, List<IPrintInfo>> dianDuPrintImage(String outPath, String outFileName, Map<Integer, List<ElementCodePosinfo>> codeInfos) {
        // Returns null rather than an empty map, which dianDuPrint checks for.
        if (codeInfos == null || codeInfos.isEmpty()) {
            log.error("codeInfos is Empty");
            return null;
        }

        File outPathFile = new File(outPath);
        if (!outPathFile.exists()) {
            outPathFile.mkdirs();
        }

        long startTime = System.currentTimeMillis() / 1000;
        Map<Integer, List<IPrintInfo>> pageImages = new HashMap<>();
        List<FutrueRes> resList = new ArrayList<>();
        for (Map.Entry<Integer, List<ElementCodePosinfo>> entry : codeInfos.entrySet()) {
            List<IPrintInfo> pageInfos = new ArrayList<>(entry.getValue().size());
            int size = entry.getValue().size();
            for (int i = 0; i < size; i++) {
                ElementPrintInfo info = ElementPrintInfo.builder().outPath(outPath)
                        .outFileName(outFileName).page(entry.getKey()).index(i)
                        .codePosinfo(entry.getValue().get(i)).build();
                // The same info object goes into both the task list and the page map, so the map
                // holds the same objects the queue worked on.
                resList.add(FutrueRes.builder().info(info).task(originalDeque.produce(info)).build());
                pageInfos.add(info);
            }

            pageImages.put(entry.getKey(), pageInfos);
        }

        // Failures are logged by awaitTask, but the returned map is ignored, so the page map is
        // returned whole either way.
        awaitTask(resList, startTime);

        return pageImages;
    }

    /**
     * 输出双目笔的图片
     *
     * @param outPath     输出图片目录
     * @param outFileName 输出图片名称前缀
     * @param pageCodes   页码
     * @param isAwait     是否阻塞等待输出
     * @return 图片名称
     */
    public static Map<Integer, List<IPrintInfo>> dualCameraPrintImage(String outPath, String outFileName, List<Long> pageCodes, boolean isAwait) {
        File outPathFile = new File(outPath);
        if (!outPathFile.exists()) {
            outPathFile.mkdirs();
        }

        int size = pageCodes.size();
        long startTime = System.currentTimeMillis() / 1000;
        List<FutrueRes> resList = new ArrayList<>();
        Map<Integer, List<IPrintInfo>> pageImages = new HashMap<>();
        for (int j = 0; j < size; j++) {
            // Codes are shifted down by one before splitting, so a code of 0 or less is skipped
            // here even though 0 passed verification.
            Long pageCode = pageCodes.get(j) - 1;
            if (pageCode < 0) continue;

            // The shifted code splits into a left id and a right id by division and remainder; for
            // example, code 537124 becomes 537123, giving left 1 and right 1.
            int pageIdLeft = (int) (pageCode / 537122);
            int pageIdRight = (int) (pageCode % 537122);
            // 获取当前码位置信息
            CodePosinfo leftPosinfo = FillCodeUtil.getCurrentPageLeftPointInfo(pageIdLeft);
            // page is the list position j, while the left and right images are told apart by index
            // 0 and 1.
            PrintInfo leftInfo = PrintInfo.builder().outPath(outPath).outFileName(outFileName).page(j).index(0).codePosinfo(leftPosinfo).build();
            if (log.isDebugEnabled()) {
                log.debug("left:{}", JnaUtil.getGson().toJson(leftInfo));
            }
            resList.add(FutrueRes.builder().info(leftInfo).task(originalDeque.produce(leftInfo)).build());

            CodePosinfo rightPosinfo = FillCodeUtil.getCurrentPageRightPointInfo(pageIdRight);
            PrintInfo rightInfo = PrintInfo.builder().outPath(outPath).outFileName(outFileName).page(j).index(1).codePosinfo(rightPosinfo).build();
            if (log.isDebugEnabled()) {
                log.debug("right:{}", JnaUtil.getGson().toJson(rightInfo));
            }
            resList.add(FutrueRes.builder().info(rightInfo).task(originalDeque.produce(rightInfo)).build());
            // Keys are 1-based list positions, not page codes, so a skipped code leaves its key
            // missing from the map.
            pageImages.put(j + 1, Arrays.asList(leftInfo, rightInfo));

        }
        // Unlike outCustomPointImage, failures found by awaitTask are not returned to the caller.
        if (isAwait) {
            awaitTask(resList, startTime);
        } else {
            log.debug("不等待直接返回");
        }
        return pageImages;
    }

    /**
     * Waits on the future in slices of timeout seconds, counting down MAX_CYCLIC_COUNT on each
     * timeout; null is returned when no result arrives in time, and awaitTask treats that as a
     * failure.
     */
    private static <T> T getTask(FutureTask<T> future, long timeout) {
        T task = null;
        int cyclicCount = MAX_CYCLIC_COUNT;
        do {
            try {
                task = future.get(timeout, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                cyclicCount--;
            } catch (Exception e) {
                log.error("获取任务结果失败:", e);
                // Any other exception, such as an execution failure or an interruption, ends the
                // loop at once instead of using up the remaining cycles.
                cyclicCount = 0;
            }
        } while (task == null && cyclicCount > 0);
        return task;
    }

    /**
     * 输出dian点笔的图片
     *
     * @param dotMatrixType 点阵类型
     * @param outPath            输出图片目录
     * @param outFileName        输出图片名称前缀
     * @param pageSize           页面尺寸
     * @param pageCodes          页码
     * @param offsetX            偏移x
     * @param offsetY            偏移y
     * @param isAwait            是否阻塞等待输出
     * @param cacheCodeService   活动缓存实现
     * @return 图片名称
     */
    private static Map<Integer, List<IPrintInfo>> dianZhenPenPrintImage(RbtDotMatrixType dotMatrixType, String outPath, String outFileName, PdfPageSize pageSize, List<Long> pageCodes, int offsetX, int offsetY, boolean isAwait, ICacheCodeService cacheCodeService) {

        File outPathFile = new File(outPath);
        if (!outPathFile.exists()) {
            outPathFile.mkdirs();
        }

        // Codes are walked in list order, which fixes both the page numbering and the left/right
        // placement on A3 sheets.
        int size = pageCodes.size();
        long startTime = System.currentTimeMillis() / 1000;
        List<FutrueRes> resList = new ArrayList<>();
        Map<Integer, List<IPrintInfo>> pageImages = new HashMap<>();
        // Page numbering in the map starts at 1 and advances per sheet, while each info's own page
        // field is the list position j.
        int page = 1;
        // Zero means the next code is the first, or only, one on its sheet; a non-zero value is
        // the shift for the right-hand code.
        int offsetPixelPosX = 0;
        for (int j = 0; j < size; j++) {
            Long pageCode = pageCodes.get(j);
            // Negative codes are skipped without advancing the page or the A3 slot, so the next
            // code takes their place.
            if (pageCode < 0) continue;

            if (!pageImages.containsKey(page)) {
                pageImages.put(page, new ArrayList<>());
            }

            PrintInfo info = null;
            // An info from the cache is used as is and not queued, so no image is generated for it
            // in this call, and it is not passed to awaitTask.
            if (null != cacheCodeService) {
                info = cacheCodeService.getPrintInfo(dotMatrixType, pageCode.intValue(), offsetX, offsetY);
            }
            if (null == info) {
                // 获取当前码位置信息
                CodePosinfo posinfo = FillCodeUtil.getCurrentPagePointInfoDianZhenPen(dotMatrixType, pageCode.intValue(), offsetX, offsetY);
                info = PrintInfo.builder().outPath(outPath)
                        .outFileName(outFileName)
                        .page(j)
                        .index(0)
                        .dotMatrixType(dotMatrixType)
                        .codePosinfo(posinfo)
                        .pageCode(pageCode.intValue())
                        .build();
                // Only freshly built infos get a task, and only these are written to the cache
                // after they succeed.
                resList.add(FutrueRes.builder().info(info).task(originalDeque.produce(info)).build());
            }

            // The shift goes into a copy recorded for the page, so the queued info, later cached,
            // and the one returned by the cache keep their own position.
            if (offsetPixelPosX != 0) {
                CodePosinfo p = info.getCodePosinfo();
                info = info.toBuilder().codePosinfo(new CodePosinfo(p.getCode_start_x(), p.getCode_start_y(),
                        p.getPixel_pos_x() + offsetPixelPosX, p.getPixel_pos_y(), p.getPixel_width(), p.getPixel_height())).build();
            }
            pageImages.get(page).add(info);

            // A3页面左右各放一个码，右侧码按左侧码的宽度横向偏移
            if (pageSize == PdfPageSize.A3) {
                // On an A3 sheet the first code sets the shift to its own right edge; for example,
                // pixel_pos_x 100 and width 2000 give a shift of 2100 for the second code.
                if (offsetPixelPosX == 0) {
                    offsetPixelPosX += info.getCodePosinfo().getPixel_pos_x() + info.getCodePosinfo().getPixel_width();
                } else {
                    // After the right-hand code the sheet is complete, so the page advances and
                    // the shift resets for the next sheet's left code.
                    page++;
                    offsetPixelPosX = 0;
                }
            } else {
                page++;
            }
        }
        if (isAwait) {
            awaitTask(dotMatrixType, resList, startTime, cacheCodeService, offsetX, offsetY, true);
        } else {
            log.debug("不等待直接返回");
        }
        return pageImages;
    }

    /**
     * 输出dian点笔的图片
     *
     * @param dotMatrixType 点阵类型
     * @param outPath       输出图片目录
     * @param outFileName   输出图片名称前缀
     * @param codeInfos     自定义点阵位置集合
     * @param isAwait       是否阻塞等待输出
     * @return 每页的图片信息
     */
    public static Map<Integer, List<IPrintInfo>> dianZhenPenPrintImage(RbtDotMatrixType dotMatrixType, String outPath, String outFileName, Map<Integer, List<CodePosinfo>> codeInfos, boolean isAwait) {
        File outPathFile = new File(outPath);
        if (!outPathFile.exists()) {
            outPathFile.mkdirs();
        }

        long startTime = System.currentTimeMillis() / 1000;
        List<FutrueRes> resList = new ArrayList<>();
        Map<Integer, List<IPrintInfo>> pageImages = new HashMap<>();
        // Keys are taken as given, with no check for values of 0 or below, unlike
        // outCustomPointImage.
        for (Map.Entry<Integer, List<CodePosinfo>> entry : codeInfos.entrySet()) {
            List<IPrintInfo> pageInfos = new ArrayList<>(entry.getValue().size());
            int size = entry.getValue().size();
            for (int i = 0; i < size; i++) {
                PrintInfo info = PrintInfo.builder().outPath(outPath)
                        .outFileName(outFileName)
                        .page(entry.getKey())
                        .index(i)
                        .dotMatrixType(dotMatrixType)
                        .codePosinfo(entry.getValue().get(i))
                        .build();
                resList.add(FutrueRes.builder().info(info).task(originalDeque.produce(info)).build());
                pageInfos.add(info);
            }

            pageImages.put(entry.getKey(), pageInfos);
        }
        if (isAwait) {
            // Waits without caching; the failure map is not returned to the caller.
            awaitTask(dotMatrixType, resList, startTime);
        } else {
            log.debug("不等待直接返回");
        }
        return pageImages;
    }

    /**
     * 等待生成任务处理
     *
     * @param tasks     任务队列
     * @param startTime 开始时间
     * @return 失败任务按页分组的点阵位置
     */
    public static Map<Integer, List<CodePosinfo>> awaitTask(List<FutrueRes> tasks, long startTime) {
        // No dot-matrix type, no cache and zero offsets, so nothing is cached on success.
        return awaitTask(null, tasks, startTime, null, 0, 0, false);
    }

    /**
     * 等待生成任务处理
     *
     * @param dotMatrixType 点阵类型
     * @param tasks     任务队列
     * @param startTime 开始时间
     * @return 失败任务按页分组的点阵位置
     */
    public static Map<Integer, List<CodePosinfo>> awaitTask(RbtDotMatrixType dotMatrixType, List<FutrueRes> tasks, long startTime) {
        return awaitTask(dotMatrixType, tasks, startTime, null, 0, 0, false);
    }

    /**
     * 等待生成任务处理
     *
     * @param dotMatrixType    点阵类型
     * @param tasks            任务队列
     * @param startTime        开始时间
     * @param cacheCodeService 活动缓存实现
     * @param offsetX          偏移x
     * @param offsetY          偏移y
     * @param isCache          是否缓存
     * @return 失败任务按页分组的点阵位置
     */
    public static Map<Integer, List<CodePosinfo>> awaitTask(RbtDotMatrixType dotMatrixType, List<FutrueRes> tasks, long startTime, ICacheCodeService cacheCodeService, int offsetX, int offsetY, boolean isCache) {
        // The original size is kept for the summary log, since the list is emptied and refilled
        // while waiting.
        int count = tasks.size();
        List<IPrintInfo> errorInfo = new ArrayList<>();
        // Each pass drains the list, then refills it with retries; the loop ends once a pass
        // produces no retries.
        while (!tasks.isEmpty()) {
            log.debug("等待{}个任务结束", tasks.size());
            Iterator<FutrueRes> iterator = tasks.iterator();
            while (iterator.hasNext()) {
                FutrueRes futrueRes = iterator.next();
                // Removing before the wait lets retries added after this pass start from an empty
                // list.
                iterator.remove();
                FutureTask<OriginalDequeRes> task = futrueRes.getTask();
                // Each future is waited on in turn, so a slow task delays the checks on the ones
                // after it.
                OriginalDequeRes res = getTask(task, FUTRUE_TIMEOUT);
                boolean isResult = false;
                if (res != null && res.isResult()) {
                    isResult = true;
                    // Caching happens only when it is asked for, a service is given and the info
                    // is a PrintInfo; a cache exception is logged and does not turn the success
                    // into a failure.
                    if (isCache && null != cacheCodeService && futrueRes.getInfo() instanceof PrintInfo) {
                        try {
                            cacheCodeService.setPrintInfo(dotMatrixType, (PrintInfo) futrueRes.getInfo(), offsetX, offsetY);
                        } catch (Exception e) {
                            log.error("cacheCodeService.setPrintInfo error:", e);
                        }
                    }
                }
                if (!isResult) {
                    // The count is kept on the info itself, so it carries across retries of the
                    // same object.
                    futrueRes.getInfo().errorIncrement();
                    errorInfo.add(futrueRes.getInfo());
                }
            }

            // 未超过重试次数的失败任务重新入队
            if (!errorInfo.isEmpty()) {
                Iterator<IPrintInfo> en = errorInfo.iterator();
                while (en.hasNext()) {
                    IPrintInfo info = en.next();
                    // Retried items leave errorInfo, so after the loop it holds only items that
                    // reached the limit; with a limit of 3, errors 1 and 2 are retried and error 3
                    // stays.
                    if (AWAIT_RETRY_COUNT > info.getErrorCount()) {
                        // Passing true to produce marks the item as a retry when it is queued
                        // again.
                        tasks.add(FutrueRes.builder().info(info).task(originalDeque.produce(info, true)).build());
                        en.remove();
                    } else {
                        log.error("[{}]超过最大重试次数{}", info.getOutFile(), AWAIT_RETRY_COUNT);
                    }
                }
            }

        }

        int errorCount = 0;
        StringBuilder errorMessage = new StringBuilder();
        Map<Integer, List<CodePosinfo>> errorsMap = new HashMap<>();
        if (!errorInfo.isEmpty()) {
            errorCount = errorInfo.size();
            for (IPrintInfo info : errorInfo) {
                if (errorMessage.length() > 0) errorMessage.append(",");
                errorMessage.append(String.format("[%s]生成失败", info.getOutFile()));

                // Only PrintInfo failures go into the returned map, grouped by their page field;
                // other info types appear only in the log message and the error count.
                if (info instanceof PrintInfo) {
                    PrintInfo p = (PrintInfo) info;
                    if (!errorsMap.containsKey(p.getPage())) {
                        errorsMap.put(p.getPage(), new ArrayList<>());
                    }
                    errorsMap.get(p.getPage()).add(p.getCodePosinfo());
                }
            }
        }
        if (errorCount > 0) {
            log.debug(String.format("存在生成失败的数据[%s]", errorMessage.toString()));
        }

        // The duration is in whole seconds, as startTime was taken in seconds.
        log.info("结束铺码耗时[{}]秒,共[{}],异常[{}]", (System.currentTimeMillis() / 1000 - startTime), count, errorCount);

        return errorsMap;
    }

    /**
     * Takes effect on the next getTask call; it has no effect on a wait that is already running.
     */
    public static void setFutrueTimeout(int time) {
        FUTRUE_TIMEOUT = time;
    }
}
