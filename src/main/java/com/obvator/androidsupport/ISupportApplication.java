package com.obvator.androidsupport;

/**
 * What the game shell asks of its Application.
 */
public interface ISupportApplication {
    Class<?> getSupportActivityClass();

    boolean isApplicationForground();
}
