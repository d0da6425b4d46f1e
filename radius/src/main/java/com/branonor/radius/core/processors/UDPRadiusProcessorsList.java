/*
 * Manages a list of UDP RADIUS processors so that processing can be stopped and started again.
 * Start creates the requested number of new processors and starts them. Stop deactivates and
 * interrupts each one, waits a bounded time for each, then empties the list.
 */
package com.branonor.radius.core.processors;

import com.google.common.collect.Lists;
import com.branonor.radius.core.RadiusLibFacade;
import com.branonor.radius.core.UDPRadiusProcessor;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container to allow restarting RADIUS processor
 */
public class UDPRadiusProcessorsList {
  private static final Logger LOGGER = LoggerFactory.getLogger(UDPRadiusProcessorsList.class);
  private List<RadiusLibFacade.AbstractProcessor> UDP_PROCESSORS = Lists.newArrayList();
  private static final long JOIN_TIMEOUT_MS = 500L; // 500ms max wait for each thread to die
  /**
   * Gracefully stops the processor.
   */
  public void stop() throws InterruptedException {
    // Every processor is signalled before any join, so the threads wind down together. The joins
    // still run one after another, so four stuck threads can hold stop for up to 2000 ms.
    for (RadiusLibFacade.AbstractProcessor proc : UDP_PROCESSORS) {
      proc.setActive(false);
      proc.interrupt();
    }
    for (RadiusLibFacade.AbstractProcessor proc : UDP_PROCESSORS) {
      proc.join(JOIN_TIMEOUT_MS);
      // A thread still alive after its timeout is only logged, and the clear below drops it from
      // the list anyway.
      if (proc.isAlive()) {
        LOGGER.warn("UDP processor thread did not stop within " + JOIN_TIMEOUT_MS + "ms: " + proc.getName());
      }
    }
    UDP_PROCESSORS.clear();
  }

  /**
   * Zero before the first start and after each stop.
   */
  public int size() {
    return UDP_PROCESSORS.size();
  }

  /**
   * Initializes and starts UDP processors.
   * 
   * @param processors
   *          number of processors to start
   */
  public void start(int processors) {
    initialize(processors);
    for (RadiusLibFacade.AbstractProcessor proc : UDP_PROCESSORS) {
      // Set active before start so the processor is already active when its thread begins.
      proc.setActive(true);
      proc.start();
    }
  }

  private void initialize(int processorsSize) {
    LOGGER.info("Using " + processorsSize
        + " processor threads to process access-requests for radius.processorThreads.");
    for (int i = 0; i < processorsSize; i++) {
      UDP_PROCESSORS.add(new UDPRadiusProcessor());
    }
  }
}
