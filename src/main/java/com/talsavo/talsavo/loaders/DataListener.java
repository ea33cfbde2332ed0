/*
 * Single no-argument callback, used for a notice that carries no data.
 */
package com.talsavo.talsavo.loaders;

public interface DataListener {
    public void onDataLoaded();
}
