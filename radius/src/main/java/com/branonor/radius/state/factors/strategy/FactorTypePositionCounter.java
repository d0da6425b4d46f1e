/*
 * Hands out consecutive option numbers: inc returns the current value and then advances it.
 */
package com.branonor.radius.state.factors.strategy;

public class FactorTypePositionCounter {
    private int count;

    public FactorTypePositionCounter(int startFrom) {
        this.count = startFrom;
    }

    public int inc(){
        return count++;
    }
}
