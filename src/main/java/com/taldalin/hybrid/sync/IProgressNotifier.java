package com.taldalin.hybrid.sync;

/**
 *
 * Delegate for the behavior controlled by the progress and notifier of operation.
 *
 */
public interface IProgressNotifier {

    /**
     * Do some preparation work that should be done before the operation.
     */
    void prelude();

    /**
     * Notify the progress.
     *
     * @param rate  the value 0-100
     */
    void notifyProgress(int rate);

    /**
     * Notify the operation has done.
     *
     * @param isOK  the operation is OK or not OK.
     */
    void notifyDone(boolean isOK);
}
