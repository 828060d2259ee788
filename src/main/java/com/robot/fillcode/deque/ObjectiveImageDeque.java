/*
 * Queues image-conversion jobs and runs them on a shared executor, with a cap on how many run at
 * once. produce wraps each OriginalDequeRes in a FutureTask that calls execute, appends it to the
 * deque and wakes the processor thread. call runs on the thread that startProcessor creates; it
 * waits until the deque has work, takes a semaphore permit, and hands the next task to the
 * executor, and each task returns its permit when it ends. execute waits for the TIF file, retries
 * reading it and writes a 600 DPI PNG, reporting every outcome as an ObjectiveDequeRes instead of
 * throwing. getInstance hands out one shared instance.
 */
package com.robot.fillcode.deque;

import com.robot.fillcode.model.ObjectiveDequeRes;
import com.robot.fillcode.model.OriginalDequeRes;
import com.robot.fillcode.util.FileUtil;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

/**
 * 正式图片队列
 */
@Slf4j
public class ObjectiveImageDeque implements Callable<Boolean> {

  /** 执行队列 */
  protected ConcurrentLinkedDeque<FutureTask<ObjectiveDequeRes>> messageQueue = new ConcurrentLinkedDeque<>();

  protected Executor executor;
  protected FutureTask<Boolean> futureTask = null;
  protected Object lock = new Object();
  protected Semaphore semaphore;
  protected Semaphore dllSemaphore;
  protected boolean stop = false;
  /** 最大循环次数 */
  protected int maxCyclicCount;
  /** 最大并发数 */
  protected int maxConcurrent;

  private static ObjectiveImageDeque instance;

  /**
   * When true, execute deletes the TIF after it has written the PNG.
   */
  protected boolean deleteTif = true;

  /**
   * Arguments are used only on the first call; later calls return the existing instance and ignore
   * them.
   */
  public static synchronized ObjectiveImageDeque getInstance(Executor executor, int maxConcurrent, int maxCyclicCount) {
    if (instance == null) {
      instance = new ObjectiveImageDeque(executor, maxConcurrent, maxCyclicCount);
    }
    return instance;
  }

  public void setDeleteTif(boolean deleteTif) {
    this.deleteTif = deleteTif;
  }

  /**
   * 构造函数
   * @param executor 线程
   * @param maxConcurrent 最大并发数量
   * @param maxCyclicCount 最大循环次数
   */
  private ObjectiveImageDeque(Executor executor, int maxConcurrent, int maxCyclicCount) {
    this.executor = executor;
    this.maxConcurrent = maxConcurrent;
    this.maxCyclicCount = maxCyclicCount;
    // Fair semaphore with maxConcurrent permits: call acquires one before each dispatch and the
    // task's finally releases it, so a permit comes back even when execute throws; with
    // maxConcurrent 0 no task is ever dispatched.
    this.semaphore = new Semaphore(maxConcurrent, true);
    this.dllSemaphore = new Semaphore(1, true);
  }

  public FutureTask<ObjectiveDequeRes> produce(OriginalDequeRes msg) {
    if (stop) {
      // After stopProcessor sets stop, new messages are rejected.
      throw new RuntimeException("打印服务已停止");
    }
    FutureTask<ObjectiveDequeRes> task = new FutureTask<>(new Callable<ObjectiveDequeRes>() {
      @Override
      public ObjectiveDequeRes call() {
        try {
          return execute(msg);
        } catch (Exception e) {
          log.error("异步执行业务异常", e);
          // Any exception from execute becomes a failed result, so get on the returned task yields
          // a result rather than an ExecutionException.
          return ObjectiveDequeRes.builder().result(false).exception(e).info(msg.getInfo()).build();
        } finally {
          semaphore.release(1);
        }
      }
    });
    // offer on this unbounded deque succeeds, and the notify wakes call's wait early instead of
    // after its 5-second timeout.
    boolean status = messageQueue.offer(task);
    if (status) {
      synchronized (lock) {
        lock.notifyAll();
      }
    }

    return task;
  }

  public FutureTask<ObjectiveDequeRes> consume() {
    return this.messageQueue.poll();
  }

  /**
   * 开始处理
   */
  public synchronized void startProcessor() {
    // Every call starts a new processor thread and clears stop so produce accepts messages again.
    futureTask = new FutureTask<>(this);
    new Thread(futureTask).start();
    stop = false;
  }

  /**
   * 停止处理
   */
  public synchronized void stopProcessor() {
    stop = true;
    // Keeps waking the processor until the deque is drained, then cancel(true) interrupts that
    // thread so call returns false.
    while (!messageQueue.isEmpty()) {
      synchronized (lock) {
        lock.notifyAll();
      }
    }
    if (futureTask != null) {
      futureTask.cancel(true);
    }
  }

  @Override
  public Boolean call() {
    Thread thread = Thread.currentThread();
    while (!thread.isInterrupted()) {
      try {
        // Waits in 5-second slices and re-checks, since wait can end on timeout or without a
        // notify.
        while (messageQueue.isEmpty()) {
          synchronized (lock) {
            lock.wait(5000L);
          }
        }
        // Blocks while maxConcurrent tasks are still running.
        semaphore.acquire();
        FutureTask<ObjectiveDequeRes> task = consume();
        executor.execute(task);
      } catch (InterruptedException e) {
        log.debug("处理器运行结束");
        return false;
      } catch (Exception e) {
        log.error("异步处理器执行异常", e);
      }
    }
    return true;
  }

  public ObjectiveDequeRes execute(OriginalDequeRes res) {
    String tifFilePath = res.getInfo().getTifFile();

    // A failure from the earlier stage is passed through with its exception, without touching
    // files.
    if (!res.isResult()) {
      // 入队生成图片时异常
      log.error("[{}]生成失败", tifFilePath);
      return ObjectiveDequeRes.builder().result(false).exception(res.getException()).info(res.getInfo()).build();
    }

    try {
      File tifFile = new File(tifFilePath);

      // 判断文件是否存在
      int maxCyclic = maxCyclicCount * 5;
      // Allows up to maxCyclicCount * 5 one-second sleeps for the file to appear, for example
      // about 15 seconds when maxCyclicCount is 3; an interrupted sleep is ignored but still
      // counts.
      while (!tifFile.exists() && maxCyclic > 0) {
        try {
          Thread.sleep(1000);
        } catch (Exception e) {
        } finally {
          maxCyclic--;
        }
      }

      if (!tifFile.exists()) {
        log.debug("{}未读取到", tifFilePath);
        return ObjectiveDequeRes.builder().result(false)
            .exception(new RuntimeException("文件生成超时")).info(res.getInfo())
            .build();
      }

      // Each read that throws or reads nothing costs one of maxCyclicCount attempts, with a
      // one-second pause, since the file may still be in the middle of being written.
      maxCyclic = maxCyclicCount;
      BufferedImage bufferedImage = null;
      do {
        try {
          bufferedImage = ImageIO.read(tifFile);
        } catch (Exception e) {
          bufferedImage = null;
        }
        if (bufferedImage == null) {
          maxCyclic--;
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e1) {
          }
        }
      } while (bufferedImage == null
          && maxCyclic > 0);

      if (bufferedImage == null) {
        log.error("[{}]读取失败", tifFilePath);
        return ObjectiveDequeRes.builder().result(false)
            .exception(new RuntimeException("tif读取失败")).info(res.getInfo()).build();
      }

      // 删除临时文件
      log.debug("删除temp文件[{}]", res.getImageTemp());
      // The temp image is removed only once the TIF has been read; the result of delete is
      // ignored.
      new File(res.getImageTemp()).delete();
      
      // 设置dpi 600
      log.debug("开始转PNG[{}] length[{}]", tifFilePath, tifFile.length());
      String pngFile = res.getInfo().getPngFile();
      // Writes the PNG at 600 DPI, passing a rectangle from the origin with the info's width and
      // height.
      FileUtil.pngDPI(pngFile, bufferedImage, 600, new Rectangle(0, 0, res.getInfo().getWidth(), res.getInfo().getHeight()));
      try {
        // Converts the PNG in place, reading and writing the same path; a failure here is only
        // logged and the result is still success.
        FileUtil.transferAlpha2File(pngFile, pngFile);
      } catch (Exception e) {
        log.error("transferAlpha2File", e);
      }
      if (deleteTif) {
        tifFile.delete();
      }
      log.debug("转PNG结束[{}]", pngFile);
      return ObjectiveDequeRes.builder().result(true).info(res.getInfo()).build();
    } catch (Exception e) {
      log.error("转PNG error", e);
      return ObjectiveDequeRes.builder().result(false).exception(e).info(res.getInfo()).build();
    }
  }

}
