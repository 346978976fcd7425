/*
 * Runnable that calls recreate() on the owning NoActivityDialog when run.
 */
package com.htc.apputil;

class RecreateTask implements Runnable {

    final NoActivityDialog dialog;

    RecreateTask(NoActivityDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.recreate();
    }
}
