/*
 * Lists six ways to run work, each tagged with an integer from 1 to 6.
 */
package com.oblazo.android.commons.models

enum class ExecutorType(val value: Int) {
    THREAD(1),
    ASYNC_RUNNABLE(2),
    ASYNC_BACKGROUND(3),
    ASYNC_EXECUTOR(4),
    EXECUTOR_RUNNABLE(5),
    EXECUTOR_THREAD(6)
}
