/*
 * Callback receiving a task's result together with the URL it requested.
 */
package com.zallavio.qiiwidb.net;

public interface AsyncTaskCompleteListener<T> {
    public void onTaskComplete(T result, String url);
}
