/*
 * Runs dot-code print jobs through a native library on a bounded number of executor threads.
 * Callers wrap an IPrintInfo with produce, which queues a FutureTask and wakes the processor. The
 * processor thread started by startProcessor takes a permit, polls the queue and hands the task to
 * the executor. Each task runs execute, which picks a native call by the message's type, retries
 * it while it returns -1, and then polls until the output file exists and opens as an image.
 * Callers read the outcome from the returned FutureTask as an OriginalDequeRes.
 */
package com.robot.fillcode.deque;

import com.itextpdf.text.Image;
import com.robot.fillcode.enums.OID_OBJECT_UNIT_TYPE;
import com.robot.fillcode.enums.RbtDotMatrixType;
import com.robot.fillcode.enums.RbtPublishImageType;
import com.robot.fillcode.jna.library.RbtmulticoncurrencyprintLibrary;
import com.robot.fillcode.model.OriginalDequeRes;
import com.robot.fillcode.model.info.ElementPrintInfo;
import com.robot.fillcode.model.info.IPrintImage;
import com.robot.fillcode.model.info.IPrintInfo;
import com.robot.fillcode.model.info.PdfInfo;
import com.robot.fillcode.model.info.PrintInfo;
import com.robot.fillcode.util.FileUtil;
import com.robot.fillcode.util.JnaUtil;
import com.sun.jna.NativeLong;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 原始图片队列处理
 * <p>
 * One processor thread moves queued tasks to the executor. The semaphore caps how many run at
 * once, and each task returns its permit when it finishes.
 */
public class OriginalImageDeque implements Callable<Boolean> {
    private static final Logger log = LoggerFactory.getLogger(OriginalImageDeque.class);

    /**
     * Unbounded deque of pending tasks: normal producers add at the tail, jump producers add at
     * the head, and the processor polls from the head.
     */
    protected ConcurrentLinkedDeque<FutureTask<OriginalDequeRes>> messageQueue = new ConcurrentLinkedDeque<>();
    protected Executor executor;

    /**
     * Wraps the processor loop, and stopProcessor cancels it with interruption to end call.
     */
    protected FutureTask<Boolean> futureTask = null;
    /**
     * Monitor used only for wait and notify between producers and the processor; the instance
     * monitor separately serialises produce, startProcessor and stopProcessor.
     */
    protected Object lock = new Object();
    protected Semaphore semaphore;
    protected boolean stop = false;

    private static OriginalImageDeque instance;

    /**
     * tif读取重试次数最大循环基数
     */
    private int maxCyclicCount;

    /**
     * Lazily creates one shared instance; once it exists, the arguments of later calls are
     * ignored.
     */
    public static synchronized OriginalImageDeque getInstance(Executor executor, int maxConcurrent, int maxCyclicCount){
        if (instance == null) {
            instance = new OriginalImageDeque(executor, maxConcurrent, maxCyclicCount);
        }
        return instance;
    }

    private OriginalImageDeque(Executor executor, int maxConcurrent, int maxCyclicCount) {
        this.executor = executor;
        // A maxConcurrent of 0 or less leaves no permit, so the processor blocks on its first
        // task.
        this.semaphore = new Semaphore(maxConcurrent, true);
        this.maxCyclicCount = maxCyclicCount;
    }

    public FutureTask<OriginalDequeRes> produce(final IPrintInfo msg) {
        // Queues at the tail, behind tasks already waiting.
        return produce(msg, false);
    }
    /**
     * Throws once stopProcessor has set stop; synchronized with it, so no task is queued after the
     * processor was cancelled. A failure during execution comes back from get() as a
     * result(false) entry, not as an exception.
     */
    public synchronized FutureTask<OriginalDequeRes> produce(final IPrintInfo msg, boolean jump) {
        if (stop) {
            throw new RuntimeException("打印服务已停止");
        }
        FutureTask<OriginalDequeRes> task = new FutureTask<>(new Callable<OriginalDequeRes>(){
            @Override
            public OriginalDequeRes call() {
                try {
                    return execute(msg);
                } catch (Exception e) {
                    log.error("异步执行业务异常", e);
                    return OriginalDequeRes.builder().result(false).exception(e).info(msg).build();
                } finally {
                    semaphore.release(1);
                }
            }
        });
        boolean status;
        // jump puts the task at the head, so it is taken before all waiting tasks.
        if (jump) {
            status = messageQueue.offerFirst(task);
        } else {
            status = messageQueue.offer(task);
        }
        // offer and offerFirst on this unbounded deque always succeed, so the processor is always
        // notified.
        if (status) {
            synchronized(this.lock) {
                this.lock.notifyAll();
            }
        }
        return task;
    }

    public FutureTask<OriginalDequeRes> consume() {
        // Returns null when the queue is empty.
        return messageQueue.poll();
    }


    public synchronized void startProcessor(){
        // Each call starts another processor thread and keeps only the latest FutureTask, which is
        // the one stopProcessor cancels; stop is cleared so produce accepts work again.
        this.futureTask = new FutureTask<>(this);
        new Thread(this.futureTask).start();
        this.stop = false;

    }

    public synchronized void stopProcessor(){
        // Setting stop first makes produce reject new work while the queue drains.
        this.stop = true;
        // Spins, notifying the processor, until it has taken every queued task, so queued work
        // reaches the executor before the processor is cancelled.
        while(!messageQueue.isEmpty()){
            synchronized(this.lock) {
                this.lock.notifyAll();
            }
        }

        if(this.futureTask != null){
            // cancel(true) interrupts the processor thread, which ends its loop through the
            // InterruptedException path or the interrupt check.
            this.futureTask.cancel(true);
        }
    }

    @Override
    public Boolean call() {
        Thread thread = Thread.currentThread();
        // Returns false when an interrupt arrives during wait or acquire, and true when it is
        // first seen at this loop check.
        while (!thread.isInterrupted()) {
            try {
                FutureTask<OriginalDequeRes> task;
                while (messageQueue.isEmpty()) {
                    synchronized (this.lock) {
                        // The timed wait rechecks the queue at least every five seconds even if a
                        // notification is missed.
                        lock.wait(5*1000);
                    }
                }
                // Taken before polling so at most maxConcurrent tasks run; released in the task's
                // finally, or here when the executor refuses the task, which is then cancelled so
                // its caller stops waiting.
                semaphore.acquire();
                task = consume();
                try {
                    executor.execute(task);
                } catch (RuntimeException e) {
                    semaphore.release(1);
                    if (task != null) task.cancel(false);
                    throw e;
                }
            } catch (InterruptedException e) {
                log.debug("处理器运行结束");
                return false;
            } catch (Exception e) {
                log.error("异步处理器执行异常", e);
            }
        }
        return true;
    }

    public OriginalDequeRes execute(IPrintInfo msg) {
        String outFile = msg.getOutFile();

        //铺码底图
        String bgPng = null;
        boolean result = false;
        try {
            log.debug("第{}次铺码开始{}", msg.getErrorCount() + 1, outFile);
            try {
                // Native retries wait at least 30 seconds, and a larger maxCyclicCount raises the
                // limit: 45 gives 45.
                int maxSleep = Math.max(30, maxCyclicCount);
                // PdfInfo is checked first and prints onto the source PDF with no background
                // image; other IPrintImage types need a generated background PNG.
                if (msg instanceof PdfInfo) {
                    startPrintPdf(maxSleep, (PdfInfo)msg);
                    result = true;
                } else if (msg instanceof IPrintImage) {
                    int errorCount = 0;
                    // Makes up to 10 attempts to create a background PNG of the message's size,
                    // pausing one second after each failure. A random UUID without dashes gives
                    // each attempt its own file name.
                    do {
                        bgPng = FileUtil.newBgPng(UUID.randomUUID().toString().replaceAll("-", ""), msg.getWidth(), msg.getHeight());
                        if (bgPng == null) {
                            errorCount += 1;
                            //底图生成失败，暂停1秒
                            Thread.sleep(1*1000);
                        }
                    } while (bgPng == null && errorCount < 10);
                    if (bgPng != null) {
                        // An IPrintImage that is neither PrintInfo nor ElementPrintInfo leaves
                        // result false and skips the output check.
                        if (msg instanceof PrintInfo) {
                            startPrintProcess(maxSleep, bgPng, outFile, (PrintInfo)msg);
                            result = true;
                        } else if (msg instanceof ElementPrintInfo) {
                            startPrintElement(maxSleep, bgPng, outFile, (ElementPrintInfo)msg);
                            result = true;
                        }
                    } else {
                        log.error("生成铺码底图失败");
                    }
                }
            } catch (Exception e) {
                // RuntimeExceptions, including the retry timeout, are logged briefly at debug
                // level. Checked ones, such as an interrupt during the pause, are logged with a
                // stack trace at error level. Both return result false.
                if (e instanceof RuntimeException) {
                    log.debug("铺码失败:{}", e.getMessage());
                } else {
                    log.error("铺码异常", e);
                }
                return OriginalDequeRes.builder().result(false).exception(e).info(msg).build();
            } finally {
                log.debug("第{}次铺码结束{}", msg.getErrorCount() + 1, outFile);
            }
            if (result) {
                File file = new File(outFile);
                //校验生成文件
                int maxCyclic = maxCyclicCount * 5;
                while (!checkTif(file, outFile) && maxCyclic > 0) {
                    try {
                        Thread.sleep(1 * 1000);
                        maxCyclic--;
                    } catch (Exception e) {
                        maxCyclic--;
                    }
                }
                // The file is checked once more after the loop, because the last wait may have
                // ended it.
                if (!checkTif(file, outFile)) {
                    log.error("第{}次铺码{}文件生成超时", msg.getErrorCount() + 1, outFile);
                    return OriginalDequeRes.builder().result(false).exception(new RuntimeException("文件生成超时")).info(msg).build();
                }
            }
            return OriginalDequeRes.builder().result(result).info(msg).build();
        } finally {
            // The temporary background image is removed on every path, after the output check.
            if(bgPng != null) {
                new File(bgPng).delete();
            }
        }

    }

    /**
     * Ready means the file exists and iText can open it as an image. Any read exception counts as
     * not ready and is logged only when debug is enabled.
     */
    private boolean checkTif(File file, String outFile) {
        if (!file.exists()) {
            return false;
        }
        try {
            Image image = Image.getInstance(outFile);
            if (image == null) {
                return false;
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.error("checkTif read error:", e);
            }
            return false;
        }
        return true;
    }

    private void startPrintProcess(int maxSleep, String bgPng, String tifFile, PrintInfo msg) {
        if (log.isDebugEnabled()) {
            log.debug("startPrintProcess({},{},{},{})", maxSleep, bgPng, tifFile, JnaUtil.getGson().toJson(msg));
        }
        // Paths go to the native call as default-charset bytes together with their byte length,
        // not as Java strings.
        ByteBuffer bytes = ByteBuffer.wrap(bgPng.getBytes());
        ByteBuffer outBytes = ByteBuffer.wrap(tifFile.getBytes());
        RbtDotMatrixType type = msg.getDotMatrixType();
        // A missing dot-matrix type falls back to OID3S.
        int nVectorPDFPointType = type == null ? RbtDotMatrixType.OID3S.getType() : type.getType();
        int sleep = 0;
        // A -1 result is retried once per second. With maxSleep 30, the 32nd -1 throws after 31
        // seconds of waiting; an interrupt ends the wait at once and stays set.
        while (-1 == RbtmulticoncurrencyprintLibrary.INSTANCE.RbtStartPrintProcessEx(bytes, bytes.limit(), 0, 0, 0,
                0, 600, 0, 1, 0, nVectorPDFPointType, 0, 0, msg.getCodePosinfo().getCode_start_x(),
                msg.getCodePosinfo().getCode_start_y(), OID_OBJECT_UNIT_TYPE.eOID_ObjectUnitType_Pixel.ordinal(),
                0, 0, msg.getWidth(), msg.getHeight(), 0, outBytes, outBytes.limit())) {
            if (maxSleep < sleep) {
                throw new RuntimeException(String.format("[%s]超过最大等待时间[%d秒]", tifFile, maxSleep));
            }
            try {
                Thread.sleep(1 * 1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
            sleep++;
            log.debug("等待铺码{}秒", sleep);
        }
    }

    private void startPrintElement(int maxSleep, String bgPng, String tifFile, ElementPrintInfo msg) {
        if (log.isDebugEnabled()) {
            log.debug("startPrintElement({},{},{},{})", maxSleep, bgPng, tifFile, JnaUtil.getGson().toJson(msg));
        }
        ByteBuffer bytes = ByteBuffer.wrap(bgPng.getBytes());
        ByteBuffer outBytes = ByteBuffer.wrap(tifFile.getBytes());
        // The page number from the position info is passed as an unsigned native long.
        NativeLong page = new NativeLong(msg.getCodePosinfo().page, true);
        int nVectorPDFPointType = RbtDotMatrixType.OID3S.getType();
        int sleep = 0;
        // Uses the same retry scheme as startPrintProcess: -1 means retry after one second until
        // the wait passes maxSleep. The unit argument is the enum's ordinal.
        while (-1 == RbtmulticoncurrencyprintLibrary.INSTANCE.RbtStartPrintElementCodeEx(bytes, bytes.limit(), 0, 0, 0, 0,
                600, 0, 1, 0, nVectorPDFPointType, 0, 0, page, OID_OBJECT_UNIT_TYPE.eOID_ObjectUnitType_Pixel.ordinal(), 0, 0,
                msg.getWidth(), msg.getHeight(), 0, outBytes, outBytes.limit())) {
            if (maxSleep < sleep) {
                throw new RuntimeException(String.format("[%s]超过最大等待时间[%d秒]", tifFile, maxSleep));
            }
            try {
                Thread.sleep(1 * 1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
            sleep++;
            log.debug("等待铺码{}秒", sleep);
        }
    }

    private void startPrintPdf(int maxSleep, PdfInfo msg) {
        if (log.isDebugEnabled()) {
            log.debug("startPrintPdf({},{})", maxSleep, JnaUtil.getGson().toJson(msg));
        }
        String pdfFile = msg.getOriginalFile();
        String outFile = msg.getOutFile();
        // The source PDF itself is passed where the other paths pass the background PNG.
        ByteBuffer bytes = ByteBuffer.wrap(pdfFile.getBytes());
        ByteBuffer outBytes = ByteBuffer.wrap(outFile.getBytes());
        RbtDotMatrixType type = msg.getDotMatrixType();
        int nVectorPDFPointType = type == null ? RbtDotMatrixType.OID3S.getType() : type.getType();
        // A publish image type is passed in the slot where startPrintProcess passes 0.
        int publishImageType = RbtPublishImageType.RBT_PRINT_PUBLISH_BG_IMAGE_FOR_PRINTER.getType();
        if (log.isDebugEnabled()) {
            log.debug("RbtStartPrintProcessEx({},{},0, 0, 0, 0, 600, 0, 1, 0,{},{},0,{},{},{},0,0,{},{},0,{},{})",
                    pdfFile, bytes.limit(), nVectorPDFPointType, publishImageType,
                    msg.getCodePosinfo().getCode_start_x(), msg.getCodePosinfo().getCode_start_y(),
                    OID_OBJECT_UNIT_TYPE.eOID_ObjectUnitType_Pixel.ordinal(), msg.getWidth(), msg.getHeight(),
                    outFile, outBytes.limit());
        }
        int sleep = 0;
        while (-1 == RbtmulticoncurrencyprintLibrary.INSTANCE.RbtStartPrintProcessEx(bytes, bytes.limit(), 0, 0, 0,
                0, 600, 0, 1, 0, nVectorPDFPointType, publishImageType, 0, msg.getCodePosinfo().getCode_start_x(),
                msg.getCodePosinfo().getCode_start_y(), OID_OBJECT_UNIT_TYPE.eOID_ObjectUnitType_Pixel.ordinal(),
                0, 0, msg.getWidth(), msg.getHeight(), 0, outBytes, outBytes.limit())) {
            if (maxSleep < sleep) {
                // The timeout message names the source PDF rather than the output file.
                throw new RuntimeException(String.format("[%s]超过最大等待时间[%d秒]", pdfFile, maxSleep));
            }
            try {
                Thread.sleep(1 * 1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
            sleep++;
            log.debug("等待铺码{}秒", sleep);
        }
    }
}
