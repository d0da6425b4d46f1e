/*
 * Single action each factor-type strategy implements to act on the chosen type.
 */
package com.branonor.radius.state.factors.types;

public interface FactorTypeStrategy {
    void select() throws Exception;
}
