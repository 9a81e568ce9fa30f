/*
 * Keeps one daemon thread per POS code, named after it and parked on a one-shot latch until
 * shutDown opens it and joins the thread.
 */
package de.mibetix.pos.rating;

import java.util.concurrent.CountDownLatch;

/**
 * rating engine of a POS: a thread that runs from start() until shutDown()
 */
public class PosRatingEngine extends Thread {
  private IServletProvider servletProvider;
  private Integer tenantNo;
  private String posCd;
  private Integer companyNo;
  private Integer departmentNo;
  private Integer businessunitNo;
  /**
   * Count of one, so a repeated shutDown finds the latch already open and only joins the thread,
   * which has already ended.
   */
  private CountDownLatch stop = new CountDownLatch(1);

  public PosRatingEngine(IServletProvider servletProvider, Integer tenantNo, String posCd, Integer companyNo, Integer departmentNo, Integer businessunitNo) {
    super("PosRatingEngine " + posCd);
    this.servletProvider = servletProvider;
    this.tenantNo = tenantNo;
    this.posCd = posCd;
    this.companyNo = companyNo;
    this.departmentNo = departmentNo;
    this.businessunitNo = businessunitNo;
    // Daemon, so an engine that is never shut down does not keep the JVM alive.
    this.setDaemon(true);
  }

  @Override
  public void run() {
    try {
      this.stop.await();
    }
    catch (InterruptedException e) {}
  }

  /**
   * stops the engine and waits until it has ended
   */
  public void shutDown() {
    this.stop.countDown();
    try {
      this.join();
    }
    catch (InterruptedException e) {
      // join cleared the interrupt flag, so it is set again for the caller; the engine may still
      // be running then.
      Thread.currentThread().interrupt();
    }
  }
}
