/*
 * Abstract Runnable base whose subclasses must report readiness through isReady.
 */
package wdm.network;

public abstract class GatedRunnable implements Runnable {
    protected abstract boolean isReady();

    @Override
    public void run() {
    }
}
