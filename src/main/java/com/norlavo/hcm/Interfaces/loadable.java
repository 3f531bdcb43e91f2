package com.norlavo.hcm.Interfaces;

/**
 * A screen that shows a busy state while DataClient talks to the server; DataClient.load and
 * stop_loading post these calls to the screen's UI handler.
 */
public interface loadable {
    void begin_loading();

    void finish_loading();
}
