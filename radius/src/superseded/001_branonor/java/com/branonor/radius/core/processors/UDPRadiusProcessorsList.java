/*
 * Owns a list of UDPRadiusProcessor workers. start creates the requested number, marks each active
 * and starts it; stop deactivates each active worker, interrupts it until it has ended, then
 * empties the list. Since start appends rather than replaces, start and stop must alternate so no
 * worker is started twice.
 */
package com.branonor.radius.core.processors;

import com.google.common.collect.Lists;
import com.branonor.radius.core.RadiusLibFacade;
import com.branonor.radius.core.UDPRadiusProcessor;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UDPRadiusProcessorsList {

    private static final Logger LOGGER = LoggerFactory.getLogger(UDPRadiusProcessorsList.class);

    private List<RadiusLibFacade.AbstractProcessor> UDP_PROCESSORS;

    public UDPRadiusProcessorsList() {
        this.UDP_PROCESSORS = Lists.newArrayList();
    }

    /**
     * Only workers still marked active are stopped; the loop re-interrupts every 100 ms until the
     * worker ends, so a worker that ignores interrupts blocks this call, and an
     * InterruptedException leaves the list uncleared.
     */
    public void stop() throws InterruptedException {
        for (RadiusLibFacade.AbstractProcessor proc : UDP_PROCESSORS) {
            if (proc.getActive()) {
                proc.setActive(false);
                // interrupt the thread and poll until it has ended
                while (proc.isAlive()) {
                    proc.interrupt();
                    Thread.sleep(100);
                }
            }
        }

        // Emptying the list lets a later start build fresh workers instead of reusing ended ones.
        UDP_PROCESSORS.clear();
    }

    public void start(int processors) {
        initialize(processors);

        for (RadiusLibFacade.AbstractProcessor proc : UDP_PROCESSORS) {
            // The active flag is set before start so the worker is already marked active when it
            // begins running.
            proc.setActive(true);
            proc.start();
        }
    }

    private void initialize(int processorsSize) {
        LOGGER.info("Using " + processorsSize
                + " processor threads to process access-requests for radius.processorThreads.");

        // A count of zero or less adds no workers, so start then starts nothing.
        for (int i = 0; i < processorsSize; i++) {
            UDP_PROCESSORS.add(new UDPRadiusProcessor());
        }
    }
}
